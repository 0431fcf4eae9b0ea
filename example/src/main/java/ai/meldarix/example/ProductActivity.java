package ai.meldarix.example;

import ai.meldarix.sdk.api.MeldarixClient;
import ai.meldarix.sdk.api.models.enums.AppSection;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A product page with a price and an "Add to cart" button, that reports its page type. */
public class ProductActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, where the screen view is reported, as a manifest label would be.
        setTitle("Red shoes");
        super.onCreate(savedInstanceState);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        TextView price = new TextView(this);
        price.setText("49.90 EUR");
        page.addView(price);
        Button addToCart = new Button(this);
        addToCart.setId(android.R.id.button1);
        addToCart.setText("Add to cart");
        addToCart.setOnClickListener(view -> addToCart.setText("In the cart"));
        page.addView(addToCart);
        setContentView(page);
        MeldarixClient.trackView(AppSection.PRODUCT.toString(), getTitle().toString(), this);
    }
}
