/*
 * Pairs a cancellation id with its reason text, both starting empty.
 */
package com.selsanor.vendor.custom.array;

public class reasonArray {
    public String cancellation_id = "";
    public String cancellation_reason = "";

}
