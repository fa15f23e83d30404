/*
 * Models a message dialog with a title, a message, up to three optional buttons and a notification
 * flag, and converts it to and from JSON text. toString serializes the dialog, and each button is
 * stored as its own JSON string nested as a string value. Factory.createActionDialog reverses
 * this, handing each button string to buildActionButton. The other Factory methods build preset
 * dialogs whose text comes from AssetsHelper.get; a key with no matching asset line yields a null
 * label or message, which the JSON form then omits.
 */
package com.lorrivia.xgen.core.drm.licensing;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionDialog
{
    /**
     * Prefix for every log message written by this class and its Factory.
     */
    public static final String TAG = ActionDialog.class.getSimpleName();
    
    private final String title;
    private final String message;
    
    private final ActionButton posActionButton;
    private final ActionButton negActionButton;
    private final ActionButton neuActionButton;
    
    /**
     * The only mutable field; every constructor starts it at true, and Factory.createActionDialog
     * overwrites it from the JSON after construction.
     */
    private boolean shouldShowNotification;
    
    /**
     * Goes through the four-argument constructor, so all three buttons end up null.
     */
    public ActionDialog(String title, String message)
    {
        this(title, message, null, null);
    }
    
    public ActionDialog(String title, String message, ActionButton posActionButton)
    {
        this(title, message, posActionButton, null, null);
    }
    
    public ActionDialog(String title, String message, ActionButton posActionButton, ActionButton negActionButton)
    {
        this(title, message, posActionButton, negActionButton, null);
    }
    
    /**
     * Every other constructor ends here. A null button means that button is absent, and null title
     * or message are allowed and simply left out of the JSON.
     */
    public ActionDialog(String title, String message, ActionButton posActionButton, ActionButton negActionButton, ActionButton neuActionButton)
    {
        this.title = title;
        this.message = message;
        
        this.shouldShowNotification = true;
        
        this.posActionButton = posActionButton;
        this.negActionButton = negActionButton;
        this.neuActionButton = neuActionButton;
    }
    
    public boolean isShouldShowNotification()
    {
        return shouldShowNotification;
    }

    public void setShouldShowNotification(boolean shouldShowNotification)
    {
        this.shouldShowNotification = shouldShowNotification;
    }
    
    public String getTitle()
    {
        return title;
    }
    
    public String getMessage()
    {
        return message;
    }
    
    public ActionButton getPosActionButton()
    {
        return posActionButton;
    }
    
    public ActionButton getNegActionButton()
    {
        return negActionButton;
    }
    
    public ActionButton getNeuActionButton()
    {
        return neuActionButton;
    }

    /**
     * Null fields are left out rather than written as JSON null, so createActionDialog's has()
     * checks leave them at their defaults. A button goes in as its toString text, so the output
     * looks like
     * {"title":"T","posActionButton":"{\"label\":\"OK\"}","shouldShowNotification":true}.
     */
    private String toJSONString() throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        
        if (title != null)
        {
            jsonObject.put("title", title);
        }
        
        if (message != null)
        {
            jsonObject.put("message", message);
        }
        
        if (posActionButton != null)
        {
            jsonObject.put("posActionButton", posActionButton.toString());
        }
        
        if (negActionButton != null)
        {
            jsonObject.put("negActionButton", negActionButton.toString());
        }
        
        if (neuActionButton != null)
        {
            jsonObject.put("neuActionButton", neuActionButton.toString());
        }
        
        // Always written, even at its default, so a dialog with the flag set to false keeps it
        // after a round trip through createActionDialog.
        jsonObject.put("shouldShowNotification", shouldShowNotification);
        
        return jsonObject.toString();
    }
    
    @Override
    public String toString()
    {
        // If serialization throws, the fallback is Object's class-and-hash text, which
        // createActionDialog cannot parse and would turn into null.
        try
        {
            return toJSONString();
        }
        catch (JSONException e)
        {
            Logger.printStackTrace(e);
            return super.toString();
        }
    }

    /**
     * A label and an action string, either of which may be null; the presets below pass a null
     * action for exit and negative buttons.
     */
    public static class ActionButton
    {
        private final String label;
        private final String action;
        
        public ActionButton(String label, String action)
        {
            this.label = label;
            this.action = action;
        }
        
        public String getLabel()
        {
            return label;
        }
        
        public String getAction()
        {
            return action;
        }
        
        /**
         * Omits null fields like the outer class, so a button with both fields null serializes to
         * "{}" and comes back from buildActionButton as null.
         */
        private String toJSONString() throws JSONException
        {
            JSONObject jsonObject = new JSONObject();
            
            if (label != null)
            {
                jsonObject.put("label", label);
            }
            
            if (action != null)
            {
                jsonObject.put("action", action);
            }
            
            return jsonObject.toString();
        }
        
        @Override
        public String toString()
        {
            try
            {
                return toJSONString();
            }
            catch (JSONException e)
            {
                Logger.printStackTrace(e);
                return super.toString();
            }
        }
    }
    
    /**
     * Parses one button's JSON text and returns null if the text fails to parse or has neither
     * "label" nor "action". Any exception is caught and logged here, so one malformed button does
     * not abort the surrounding createActionDialog call.
     */
    public static ActionButton buildActionButton(String jsonString)
    {
        try
        {
            String label = null;
            String action = null;
            
            JSONObject jsonObject = new JSONObject(jsonString);
            
            if (jsonObject.has("label"))
            {
                label = jsonObject.getString("label");
            }
            
            if (jsonObject.has("action"))
            {
                action = jsonObject.getString("action");
            }
            
            // Example: "{\"label\":\"OK\"}" gives a button with label "OK" and a null action,
            // while "{}" or "{\"x\":1}" gives null.
            if ((label != null) || (action != null))
            {
                return new ActionButton(label, action);
            }
        }
        catch (Exception ex)
        {
            Logger.printStackTrace(ex);
            Logger.error(TAG + ": Exception: " + ex);
        }
        
        return null;
    }
    
    /**
     * Static builders for ActionDialog, either parsed from JSON or assembled from asset strings.
     */
    public static class Factory
    {
        /**
         * Expects the format toString produces. Missing keys keep their defaults: null text, no
         * button and the flag true. A null input is logged and returns null, and any parse failure
         * on the dialog's own fields also returns null.
         */
        public static ActionDialog createActionDialog(String jsonString)
        {
            if (jsonString == null)
            {
                Logger.error(TAG + ": buildResponseDialog: String IS NULL");
                
                return null;
            }
            
            try
            {
                String title = null;
                String message = null;
                boolean shouldShowNotification = true;
                ActionButton posActionButton = null;
                ActionButton negActionButton = null;
                ActionButton neuActionButton = null;
                
                JSONObject jsonObject = new JSONObject(jsonString);
                
                if (jsonObject.has("title"))
                {
                    title = jsonObject.getString("title");
                }
                
                if (jsonObject.has("message"))
                {
                    message = jsonObject.getString("message");
                }
                
                if (jsonObject.has("posActionButton"))
                {
                    String jsonPosActionButton = jsonObject.getString("posActionButton");
                    // buildActionButton returns null for unusable text, so the dialog is still
                    // built without that button.
                    posActionButton = buildActionButton(jsonPosActionButton);
                }
                
                if (jsonObject.has("negActionButton"))
                {
                    String jsonPosActionButton = jsonObject.getString("negActionButton");
                    negActionButton = buildActionButton(jsonPosActionButton);
                }
                
                if (jsonObject.has("neuActionButton"))
                {
                    String jsonPosActionButton = jsonObject.getString("neuActionButton");
                    neuActionButton = buildActionButton(jsonPosActionButton);
                }
                
                if (jsonObject.has("shouldShowNotification"))
                {
                    // A value that cannot be read as a boolean throws JSONException, which is
                    // caught below, so the whole dialog becomes null.
                    shouldShowNotification = jsonObject.getBoolean("shouldShowNotification");
                }
                
                ActionDialog actionDialog = new ActionDialog(title, message, posActionButton, negActionButton, neuActionButton);
                
                // Applied after construction because no constructor takes the flag.
                actionDialog.setShouldShowNotification(shouldShowNotification);
                
                return actionDialog;
            }
            catch (Exception ex)
            {
                Logger.error(TAG + ": buildResponseDialog: Exception: " + ex);
                Logger.printStackTrace(ex);
            }
            
            return null;
        }
        
        public static ActionDialog getDefaultActionDialog(Context context)
        {
            String title = AssetsHelper.get(context, "LORRIVIA_TITLE");
            String message = AssetsHelper.get(context, "LORRIVIA_REGISTRATION_ERROR");
            
            ActionButton posActionButton = new ActionButton(AssetsHelper.get(context, "LORRIVIA_INSTALL_APP_STORE_MESSAGE_POS_BTN_TEXT"),
                                                            "mma://contact");
            ActionButton negActionButton = new ActionButton(AssetsHelper.get(context, "LORRIVIA_INSTALL_APP_STORE_MESSAGE_NEG_BTN_TEXT"),
                                                            null);
            
            return new ActionDialog(title, message, posActionButton, negActionButton);
        }
        
        /**
         * The positive button's action is the store URL read from the assets, so a missing key
         * leaves that button with a null action.
         */
        public static ActionDialog createStorefrontNotFoundActionDialog(Context context)
        {
            String title = AssetsHelper.get(context, "LORRIVIA_TITLE");
            String message = AssetsHelper.get(context, "LORRIVIA_INSTALL_APP_STORE_MESSAGE");
            String url = AssetsHelper.get(context, "LORRIVIA_STORE_URL");
    
            ActionButton posActionButton = new ActionButton(AssetsHelper.get(context, "LORRIVIA_INSTALL_APP_STORE_MESSAGE_POS_BTN_TEXT"),
                                                            url);
            ActionButton negActionButton = new ActionButton(AssetsHelper.get(context, "LORRIVIA_INSTALL_APP_STORE_MESSAGE_NEG_BTN_TEXT"),
                                                            null);
            
            return new ActionDialog(title, message, posActionButton, negActionButton);
        }
        
        /**
         * Same title and message keys as getDefaultActionDialog, but with the help and exit
         * labels.
         */
        public static ActionDialog createServiceConnectionErrorActionDialog(Context context)
        {
            String title = AssetsHelper.get(context, "LORRIVIA_TITLE");
            String message = AssetsHelper.get(context, "LORRIVIA_REGISTRATION_ERROR");
            
            ActionButton posActionButton = new ActionButton(AssetsHelper.get(context, "LORRIVIA_LABEL_HELP"),
                                                            "mma://contact");
            ActionButton negActionButton = new ActionButton(AssetsHelper.get(context, "LORRIVIA_LABEL_EXIT"),
                                                            null);
            
            return new ActionDialog(title, message, posActionButton, negActionButton);
        }
        
        /**
         * A single exit button with no action and no negative button.
         */
        public static ActionDialog createStorefrontNotSecureActionDialog(Context context)
        {
            String title = AssetsHelper.get(context, "LORRIVIA_TITLE");
            String message = AssetsHelper.get(context, "LORRIVIA_REGISTRATION_ERROR");
            
            ActionButton posActionButton = new ActionButton(AssetsHelper.get(context, "LORRIVIA_LABEL_EXIT"),
                                                            null);
            
            return new ActionDialog(title, message, posActionButton);
        }
        
        /**
         * Text is hard-coded rather than read through AssetsHelper and no Context is taken, since
         * this dialog reports that the asset files could not be loaded.
         */
        public static ActionDialog createAssetsNotFoundActionDialog()
        {
            String title = "Application Error";
            String message = "Failed to load or find assets files.";
            
            ActionButton posActionButton = new ActionButton("Exit",
                                                            null);
            
            return new ActionDialog(title, message, posActionButton);
        }
    }
}
