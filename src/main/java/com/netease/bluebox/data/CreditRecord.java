package com.netease.bluebox.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One entry of the user's credit history (Api.getCreditRecord). Nothing reads its fields yet, so
 * every key is ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreditRecord {
}
