package com.mellalix.payment.kit;

import androidx.appcompat.app.AppCompatActivity;

public class PWEDebitCardActivity extends AppCompatActivity {
}
