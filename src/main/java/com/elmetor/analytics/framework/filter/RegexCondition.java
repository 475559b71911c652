/*
 * Condition that passes when a telemetry value, looked up by the inherited attribute key, matches
 * the inherited value as a case-insensitive regular expression. The pattern is compiled once in
 * the constructor, and a bad pattern makes construction fail with InitializationException.
 */
package com.elmetor.analytics.framework.filter;

import android.text.TextUtils;

import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.elmetor.analytics.framework.exception.InitializationException;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexCondition extends Condition 
{
    private static final String TAG = "RegexCondition";
    public Pattern mPattern = null;
    
    public RegexCondition(IConfiguration aConfiguration) 
    {
        super(aConfiguration);

        try
        {
            // An empty value leaves mPattern null, so evaluateCondition always returns false.
            if (!TextUtils.isEmpty(value)) {
                mPattern = Pattern.compile(value, Pattern.CASE_INSENSITIVE);
            }
        }
        catch (Exception e)
        {
            RegexCondition.<RuntimeException>throwUnchecked(
                    new InitializationException("Invalid regex pattern "+value+". Please enter valid regex.", e));
        }
    }
    
    @Override
    protected boolean evaluateCondition( Map<String,String> telemetryData )
    {
        boolean match = false;
        
        if( telemetryData.get(attribute) == null || mPattern==null ) {
            return match;
        }
        Matcher aMatcher = mPattern.matcher(telemetryData.get(attribute));
        
        // matches() needs the whole value to match: pattern "abc" accepts "ABC" but rejects
        // "xabc".
        match = aMatcher.matches();
        
        return match;
    }

    // Lets the constructor throw the checked InitializationException without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwUnchecked(Throwable aThrowable) throws T
    {
        // Type erasure makes this cast unchecked at runtime, so the original
        // InitializationException propagates unchanged.
        throw (T) aThrowable;
    }
}
