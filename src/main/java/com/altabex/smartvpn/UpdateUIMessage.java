/*
 * Pairs a Constants.UpdateUIAction with a text message; both values are set only by the
 * constructor and read back through two getters.
 */
package com.altabex.smartvpn;

import com.altabex.smartvpn.utils.Constants;

public class UpdateUIMessage
{
    private String message;
    private Constants.UpdateUIAction action;

    public UpdateUIMessage(Constants.UpdateUIAction action,String message)
    {
        this.message=message;
        this.action=action;
    }            

    public String getMessage()
    {
        return message;
    }
    public Constants.UpdateUIAction getActionToDo()
    {
        return action;
    }
}
