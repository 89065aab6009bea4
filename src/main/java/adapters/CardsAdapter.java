/*
 * Shows the saved cards in a RecyclerView and sends row taps and delete-icon taps to a
 * CvvListener. Each row shows the card's card_str, and its type icon is loaded from the gateway's
 * base URL with a default icon passed along. The listener has to be set through
 * setSelectedCvvListener before any row is tapped, as the click handlers call it directly. After a
 * delete, the caller hands the new list to removeCard, which redraws every row.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.mellalix.payment.kit.R;

import datamodels.CardDataModel;
import datamodels.PWEStaticDataModel;

import helper.PWEGeneralHelper;

import java.util.ArrayList;

import listeners.CvvListener;

/**
 * The customer's saved cards. A tap on a row selects the card and a tap on its delete icon asks to
 * delete it; both tell the listener the card's index in the list.
 */
public class CardsAdapter extends RecyclerView.Adapter<CardsAdapter.CardViewHolder> {
    private ArrayList<CardDataModel> cards;
    private final PWEGeneralHelper generalHelper;
    private CvvListener cvvListener;

    public CardsAdapter(ArrayList<CardDataModel> cards, Context context, AppCompatActivity activity) {
        this.cards = cards;
        generalHelper = new PWEGeneralHelper(activity);
    }

    public void setSelectedCvvListener(CvvListener cvvListener) {
        this.cvvListener = cvvListener;
    }

    /**
     * Replaces the list with the one given and redraws all rows, so the caller passes the list
     * without the deleted card; the adapter removes nothing itself.
     */
    public void removeCard(ArrayList<CardDataModel> cards) {
        this.cards = cards;
        notifyDataSetChanged();
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CardViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_saved_card, parent, false));
    }

    @Override
    public void onBindViewHolder(final CardViewHolder holder, int position) {
        CardDataModel card = cards.get(position);
        holder.cardNumber.setText(card.card_str);
        // The icon URL is the base URL plus the image path of the card-type entry that the helper
        // finds for card.card_type, with PWEDefaultCardTypeIcon handed along as the default.
        generalHelper.setImageToImageView(PWEStaticDataModel.REST_BASE_URL + generalHelper.getCardTypeObject(card.card_type).getCard_type_image(),
                holder.cardType, PWEStaticDataModel.PWEDefaultCardTypeIcon);
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than captured at bind, so it stays right
                // after rows move, and it indexes the adapter's current list.
                int index = holder.getAdapterPosition();
                cvvListener.selectCard(cards.get(index), index);
            }
        });
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = holder.getAdapterPosition();
                cvvListener.deleteCard(cards.get(index), index);
            }
        });
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    public static class CardViewHolder extends RecyclerView.ViewHolder {
        LinearLayout root;
        ImageView cardType;
        TextView cardNumber;
        ImageView delete;

        CardViewHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.linear_saved_card_root);
            cardType = itemView.findViewById(R.id.img_saved_card_type);
            cardNumber = itemView.findViewById(R.id.text_saved_card_number);
            delete = itemView.findViewById(R.id.img_delete_saved_card);
        }
    }
}
