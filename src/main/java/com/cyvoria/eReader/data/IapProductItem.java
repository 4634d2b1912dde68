package com.cyvoria.eReader.data;

/**
 * One in-app product as the purchase list shows it, copied from the server's charge entry.
 */
public class IapProductItem {

	public String id;
	public String iap_item_id;
	public String name;
	public String subtitle;
	public String price;
	public String type;
	public String currency_code;

}
