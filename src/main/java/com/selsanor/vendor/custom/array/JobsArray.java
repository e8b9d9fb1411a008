/*
 * Holds one job's fields as strings that default to empty, plus a JSON object that starts empty,
 * so no field is ever null.
 */
package com.selsanor.vendor.custom.array;

import org.json.JSONObject;

public class JobsArray {
    public String job_id = "";
    public String job_source = "";
    public String job_status = "";
    public String job_status_code = "";
    public String schedule_time = "";
    public String formatted_schedule_date = "";
    public String job_description = "";
    public JSONObject obj = new JSONObject();

}
