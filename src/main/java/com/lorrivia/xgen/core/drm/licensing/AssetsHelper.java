package com.lorrivia.xgen.core.drm.licensing;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AssetsHelper
{
    public static final String TAG = AssetsHelper.class.getSimpleName();

    /**
     * Static state shared across all callers with no synchronization; lines is what match()
     * searches, while messageMap mainly signals whether a load happened.
     */
    private static HashMap<String, String> messageMap = new HashMap<String, String>();
    private static ArrayList<String> lines = new ArrayList<String>();
    /**
     * Language the current cache was loaded for; get() reloads when the device language no longer
     * equals it.
     */
    private static String llang = Locale.getDefault().getLanguage();

    /**
     * Checks only the default file; a localized file is never required. The opened stream is not
     * kept.
     */
    public static boolean isAssetsAvailable(Context context)
    {
        Locale.getDefault().getLanguage();
        String fileDefaultName = "LorriviaStrings.txt";
        AssetManager assetManager = context.getAssets();

        try
        {
            assetManager.open(fileDefaultName);
        }
        catch (IOException ex)
        {
            Logger.printStackTrace(ex);
            Logger.error(TAG + ":isAssetsAvailable: FAILED TO DETECT DEFAULT ASSETS FILE [" + fileDefaultName + "]: IOException: "
                    + ex);

            return false;
        }

        return true;
    }

    /**
     * This method detects the current device locale, retrieves the string
     * assets file for the current locale the {LorriviaStrings.txt} file is
     * translated into. If no file exists, then the default translation is
     * selected. The assets string files are structured as a list of key/value
     * pairs: app_name= ......
     */
    protected static HashMap<String, String> loadLorriviaStrings(Context context) throws Exception
    {
        String key;
        String value;

        InputStream inputStream = null;
        HashMap<String, String> list = new HashMap<String, String>();
        // Cleared before loading, so if the load fails part way, lines holds only what was read
        // before the failure.
        lines.clear();

        llang = Locale.getDefault().getLanguage();
        String fileLangName = "LorriviaStrings_" + llang + ".txt";
        AssetManager assetManager = context.getAssets();

        try
        {
            inputStream = assetManager.open(fileLangName);
        }
        catch (Exception ex)
        {
            // fall back to the default file if the localized one is missing
            inputStream = assetManager.open("LorriviaStrings.txt");
        }

        InputStreamReader inputReader = new InputStreamReader(inputStream, Charset.forName("UTF-8"));
        BufferedReader bufferedreader = new BufferedReader(inputReader);

        try
        {
            // Blank lines are skipped. An empty file gives a null first line, which throws here and
            // is rethrown as IOException.
            String line = bufferedreader.readLine();
            while (line != null && line.trim().length() == 0)
            {
                line = bufferedreader.readLine();
            }

            Logger.debug(TAG + ": loadLorriviaStrings: Line Length = " + line.length());

            // Splits on the first "=", so "a=b=c" maps "a" to "b=c"; a non-blank line with no "="
            // makes indexOf return -1, substring throws, and the whole load fails.
            key = line.substring(0, line.indexOf("="));
            value = line.substring(line.indexOf("=") + 1, line.length());
            list.put(key.trim(), value.trim());

            Logger.debug(TAG + ": loadLorriviaStrings: (key,value)= (" + key + ", " + value + ")");

            lines.add(line);

            while ((line = bufferedreader.readLine()) != null)
            {
                if (line.trim().length() == 0)
                {
                    continue;
                }
                key = line.substring(0, line.indexOf("="));
                value = line.substring(line.indexOf("=") + 1, line.length());
                list.put(key.trim(), value.trim());
                lines.add(line);
            }
        }
        catch (Exception e)
        {
            // Wraps any parse failure as IOException carrying only its message; the original stack
            // trace is dropped.
            throw new IOException(e.toString());
        }
        finally
        {
            if (inputStream != null)
            {
                inputStream.close();
            }
        }

        return list;
    }

    /**
     * Finds the value for the given key among the loaded asset lines.
     */
    private static String match(String key)

    {
        String value = null;
        // With key "TITLE": "\b(TITLE)=\s*(.+?)\s*$" matches "TITLE= Hello " and captures "Hello".
        // The key is inserted unescaped, so regex characters in a key change the pattern.
        String pattern_expression = "\\b(%s)=\\s*(.+?)\\s*$";

        pattern_expression = String.format(Locale.getDefault(), pattern_expression, key);

        Pattern pattern = Pattern.compile(pattern_expression);

        // The first matching line wins, whereas messageMap keeps the last duplicate. \b also lets
        // "X_TITLE=..." match key "TITLE" because "_" is a word character.
        for (String line : lines)
        {
            Matcher matcher = pattern.matcher(line);
            if (matcher.find())
            {
                String match = matcher.group(0);
                String strKey = matcher.group(1);
                String strVal = matcher.group(2);

                Logger.debug(match + "," + strKey + ":" + strVal);

                value = strVal;

                break;
            }
        }

        return value;
    }

    /**
     * Returns the localized string for the given key, reloading the assets
     * when nothing is loaded yet or the device language has changed.
     */
    public static String get(Context context, String key)
    {
        String clang = Locale.getDefault().getLanguage();

        // Load failures are only logged, so the next call tries to load again; a key not found
        // returns null.
        if (AssetsHelper.messageMap == null || AssetsHelper.messageMap.size() == 0 || !clang.equalsIgnoreCase(AssetsHelper.llang))
        {
            try
            {
                AssetsHelper.messageMap = AssetsHelper.loadLorriviaStrings(context);
            }
            catch (Exception ex)
            {
                Logger.printStackTrace(ex);
            }
        }

        String value = match(key);

        Logger.debug(TAG + ": get: KEY= " + key + ", VALUE= " + value);

        return (value);
    }
}
