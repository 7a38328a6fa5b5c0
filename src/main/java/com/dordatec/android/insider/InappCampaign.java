/*
 * Holds one in-app campaign row, with each field matching a column of the "inapp" table.
 * InsiderDatabaseHandler.addInappCampaign reads it to insert a row, and checkInapp fills one from
 * the query result before passing it to Insider.showInapp. Every value is kept as a string,
 * including numbers, so callers must parse them.
 */
package com.dordatec.android.insider;

public class InappCampaign {
    /**
     * Compared with the trigger name passed to checkInapp to select the campaign.
     */
    String trigger;
    /**
     * Only rows whose active value is 1 are selected for display.
     */
    String active;
    /**
     * The table sorts this value ascending as text, so "10" comes before "2".
     */
    String priority;
    String dismiss_type;
    String inapp_id;
    String variant_id;
    String template;
    String push_trigger;
    String html;
    String width;
    String height;
    /**
     * checkInapp parses this with Integer.parseInt and stores it plus one each time the campaign
     * is shown, so it must hold an integer string.
     */
    String impression_count;
    /**
     * A campaign is selected only while this is above zero, and it is set to 0 after one showing
     * when shown_type is "session" or "user".
     */
    String impression_remaining;
    /**
     * The values "session" and "user" limit the campaign to a single showing.
     */
    String shown_type;


    public String getTrigger() {return trigger;}
    public void setTrigger(String trigger) {this.trigger = trigger;}

    public String getActive() {return active;}
    public void setActive(String active) {this.active = active;}

    public String getPriority() {return priority;}
    public void setPriority(String priority) {this.priority = priority;}

    public String getDismiss_type() {return dismiss_type;}
    public void setDismiss_type(String dismiss_type) {this.dismiss_type = dismiss_type;}

    public String getInapp_id() {return inapp_id;}
    public void setInapp_id(String inapp_id) {this.inapp_id = inapp_id;}

    public String getVariant_id() {return variant_id;}
    public void setVariant_id(String variant_id) {this.variant_id = variant_id;}

    public String getTemplate() {return template;}
    public void setTemplate(String template) {this.template = template;}

    public String getPush_trigger() {return push_trigger;}
    public void setPush_trigger(String push_trigger) {this.push_trigger = push_trigger;}

    public String getHtml() {return html;}
    public void setHtml(String html) {this.html = html;}

    public String getWidth() {return width;}
    public void setWidth(String width) {this.width = width;}

    public String getHeight() {return height;}
    public void setHeight(String height) {this.height = height;}

    public String getImpression_count() {return impression_count;}
    public void setImpression_count(String impression_count) {this.impression_count = impression_count;}

    public String getImpression_remaining() {return impression_remaining;}
    public void setImpression_remaining(String impression_remaining) {this.impression_remaining = impression_remaining;}

    public String getShown_type() {return shown_type;}
    public void setShown_type(String shown_type) {this.shown_type = shown_type;}
}
