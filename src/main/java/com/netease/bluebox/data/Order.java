/*
 * Holds one order as exchanged in JSON: the product it refers to, delivery details, a status and
 * cost, with result and status codes declared as constants. Unknown keys are dropped on read and
 * null fields are left out on write.
 */
package com.netease.bluebox.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Order implements Serializable {
	/**
	 * Only 0 marks success; the failure codes declared here run from 101 to 104.
	 */
	public static final int ORDER_RESULT_SUCCESS               = 0;
	public static final int ORDER_RESULT_INVALID_PRODUCT       = 101;
	public static final int ORDER_RESULT_INSUFFICIENT_STOCK    = 102;
	public static final int ORDER_RESULT_INSUFFICIENT_CREDIT   = 103;
	public static final int ORDER_RESULT_INSUFFICIENT_QUOTA    = 104;
	
	public static final int ORDER_STATUS_WAIT_DELIVER 			= 1;
    public static final int ORDER_STATUS_DELIVERED              = 2; 
	
    /**
     * The -1 defaults on id, order_no, quantity and pid survive when the payload lacks those keys,
     * since Jackson only assigns keys it finds; cost falls back to 0 instead.
     */
    @JsonProperty("id")            public int id        			= -1;
    @JsonProperty("cost")          public int cost      			= 0;
    @JsonProperty("address")       public String addr;
    @JsonProperty("order_no")      public long order_no 			= -1;
    @JsonProperty("quantity")      public int quantity  			= -1;
    @JsonProperty("recipient")     public String recipient;
    @JsonProperty("cellphone")     public String cellphone;
    @JsonProperty("pid")           public int pid       			= -1;
    @JsonProperty("product")       public Product product;
    @JsonProperty("created_at")    public long create_at;
    @JsonProperty("stat")          public int status;
    @JsonProperty("ext_json_info") public List<Object> extInfos 	= new ArrayList<Object>();
}
