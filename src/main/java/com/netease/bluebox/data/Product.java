/*
 * Describes a shop item, decoded either by Jackson through its annotations or by hand from an
 * org.json object in fromJson. The two paths fill gaps differently: Jackson leaves Java defaults
 * and the pre-built ImageFile objects, while fromJson writes sentinels and nulls. testData builds
 * a fixed list of items without any JSON.
 */
package com.netease.bluebox.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Product implements Serializable { 

	@JsonProperty("id")             public int id;
	@JsonProperty("name")           public String name;
	@JsonProperty("description")    public String description;
	@JsonProperty("cover")          public ImageFile cover        		= new ImageFile();
	@JsonProperty("images")         public List<ImageFile> images      	= new ArrayList<ImageFile>();
	@JsonProperty("tags")           public List<String> tags           	= new ArrayList<String>();
	@JsonProperty("price")          public int price;
	@JsonProperty("discount")       public int discount;
	@JsonProperty("stock")          public int stock;
	@JsonProperty("virtual")        public boolean virtual;
	@JsonProperty("intro")          public String intro;
	@JsonProperty("is_new")         public boolean isNew;
	@JsonProperty("quota")          public int quota;
	@JsonProperty("required_level") public int required_level;	
	@JsonProperty("content_img")    public ImageFile content_img 		= new ImageFile();
	
	/**
	 * org.json isNull is true for an absent key as well as an explicit null, so each field gets
	 * its fallback either way: -1 for id, price, stock, quota and required_level, 100 for
	 * discount, false for the flags, null for cover and content_img. Any exception, such as a
	 * value of the wrong type, makes the whole result null rather than partly filled; a null
	 * argument also returns null.
	 */
	public static Product fromJson(JSONObject json) {
		Product product = null;
		if(json != null) {
			product = new Product();
			try {
				product.id = json.isNull("id") ? -1 : json.getInt("id");
				product.name = json.isNull("name") ? null : json.getString("name");
				product.description = json.isNull("description") ? null : json.getString("description");
				product.cover = json.isNull("cover") ? null : ImageFile.fromJson(json.getJSONObject("cover"));
				
				// When images is absent the default empty list stays in place, not null.
				JSONArray jsonImages = json.isNull("images") ? null : json.getJSONArray("images");
				if(jsonImages != null) {
					product.images = new ArrayList<ImageFile>();
					int i = 0;
					while(i < jsonImages.length()) {
						product.images.add(ImageFile.fromJson(jsonImages.getJSONObject(i++)));
					}
				}
				
				product.required_level = json.isNull("required_level") ? -1 : json.getInt("required_level");
				product.price = json.isNull("price") ? -1 : json.getInt("price");
				product.discount = json.isNull("discount") ? 100 : json.getInt("discount");
				product.stock = json.isNull("stock") ? -1 : json.getInt("stock");
				product.virtual = json.isNull("virtual") ? false : json.getBoolean("virtual");
				product.isNew = json.isNull("is_new") ? false : json.getBoolean("is_new");
				product.quota = json.isNull("quota") ? -1 : json.getInt("quota");
				product.content_img = json.isNull("content_img") ? null : ImageFile.fromJson(json.getJSONObject("content_img"));
			}
			catch(Exception e){
				product = null;
			}
		}
		return product;
	}
	
	/**
	 * Makes ten items with ids 0 to 9; price is i*10000+1 and stock is i*100, so item 3 costs
	 * 30001 with stock 300 and item 0 has stock 0.
	 */
	public static ArrayList<Product> testData() {
		ArrayList<Product> products = new ArrayList<Product>();
		int i = 0;
		while(i < 10) {
			Product product = new Product();
			product.id = i;
			product.name = "商品" + i;
			product.discount = 100;
			product.required_level = 4;
			product.isNew = false;
			product.price = i * 10000 + 1;
			product.stock = i * 100;
			product.virtual = false;
			product.description = "描述" + i;
			products.add(product);
			i++;
		}
		return products;
	}
}
