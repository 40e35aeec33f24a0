/*
 * Holds one purchasable item's fields. The snake_case field names match the JSON keys Gson fills
 * when Shop parses a response. The public constructor sets only id, name, unit price and quantity
 * and leaves the rest null. Only description and image URL have setters, so the other values stay
 * as constructed or parsed.
 */
package net.talveren.asdk.api.wallet;

public final class PaymentItem {
	String description;
	String end_time;
	String imageUrl;
	String item_id;
	String item_name;
	String shop_item_id;
	String start_time;
	/**
	 * Read as a double; PaymentDialog truncates it to an int for display.
	 */
	double unit_price;
	int quantity;
	String last_updated;

	public PaymentItem(String itemId, String itemName, double unitPrice, int quantity) {
		item_id = itemId;
		item_name = itemName;
		unit_price = unitPrice;
		this.quantity = quantity;
	}
	
	public String getDescription() {
		return this.description;
	}
	
	public String getEndTime() {
		return this.end_time;
	}

	@Deprecated
	public String getImageUrl() {
		return this.imageUrl;
	}

	public String getItemId() {
		return this.item_id;
	}

	public String getItemName() {
		return this.item_name;
	}

	public String getLastUpdated() {
		return this.last_updated;
	}

	public int getQuantity() {
		return this.quantity;
	}

	public String getShopItemId() {
		return this.shop_item_id;
	}

	public String getStartTime() {
		return this.start_time;
	}

	public double getUnitPrice() {
		return this.unit_price;
	}

	@Deprecated
	public void setDescription(String description) {
		this.description = description;
	}

	@Deprecated
	public void setImageUrl(String url) {
		this.imageUrl = url;
	}
}
