/*
 * Lets Retrofit services declare String responses. The discount-code validate call built in
 * PWEDiscountCodeHelper depends on it.
 */
package helper;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/** Hands a response body to the screens as its raw text, which they parse as JSON. */
public class ToStringConverterFactory extends Converter.Factory {
    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        if (type == String.class) {
            return new Converter<ResponseBody, String>() {
                @Override
                public String convert(ResponseBody value) throws java.io.IOException {
                    // Reads the whole body into memory as text.
                    return value.string();
                }
            };
        }
        // Any other type gets null, which tells Retrofit to try its next converter factory.
        return null;
    }
}
