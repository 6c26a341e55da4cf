package com.ralvidor.magic;

/**
 * Interface for an Analytics Tracker
 */
public interface IAnalyticsTracker extends IInitializable {

	/**
	 * Sends a purchase event to the analytics provider.
	 *
	 * @param productSku - The product ID or purchased SKU
	 * @param dollars - The price of the purchase
	 * @param transactionId - The purchase transaction ID
	 * @param productCategory - The product category
	 * @param extra_params - Additional parameters
	 */
	public void SendPurchaseEvent(String productSku, float dollars, String transactionId,
								 String productCategory, String... extra_params);

	/**
	 * Sends an analytics event to the analytics provider.
	 *
	 * @param event_category The Category of the event
	 * @param event_action The Action of the event
	 * @param event_label The Label of the event
	 * @param custom_dimension_key The key of the custom dimension.
	 * @param custom_dimension_value The value of the custom dimension.
	 * @param extra_params Additional parameters
	 */
	public void SendAnalyticsEvent(String event_category, String event_action, String event_label, String custom_dimension_key, String custom_dimension_value, String... extra_params);
}
