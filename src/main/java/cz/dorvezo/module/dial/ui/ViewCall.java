package cz.dorvezo.module.dial.ui;

/**
 * Tag of a call list row: the call and account it shows. callId is null for a group row.
 */
class ViewCall {
    public String callId;
    public String accountId;
}
