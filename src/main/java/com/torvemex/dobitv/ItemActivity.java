package com.torvemex.dobitv;

/**
 * A card's or an item's page.
 */
public class ItemActivity extends BaseWebActivity {
}
