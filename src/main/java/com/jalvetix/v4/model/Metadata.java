/*
 * Holds the result type Gson reads from the JSON "result_type" field.
 */
package com.jalvetix.v4.model;

import com.google.gson.annotations.SerializedName;

public class Metadata {

    @SerializedName("result_type")
    public String resultType;

}
