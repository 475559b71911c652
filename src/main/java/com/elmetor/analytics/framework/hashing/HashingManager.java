package com.elmetor.analytics.framework.hashing;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.elmetor.analytics.framework.AnalyticsContext;
import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.elmetor.analytics.framework.exception.InitializationException;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/*
 * Responsible for hashing logic
 *   While initialization it checks for hashed columns with required configuration information
 *   Also responsible for creating attribute maps
 *   */
public class HashingManager {
    public static final String TAG = HashingManager.class.getName();
    private List<String> mHashedIndex;
    private List<HashVO> mParentHashedColumns = new ArrayList<HashVO>();
    private List<HashVO> mChildHashedColumns = new ArrayList<HashVO>();
    private IHash mHash = new HashSHA256();
    private SharedPrefDbHelper sharedPrefDbHelper;
    private String mHashedID; //Id of the attribute that is used as salt
    private String mHashedAttributeEventType; //Event type configured for hashed attributes
    private Context mContext;

    /**
     * The hashed columns are read first because the hashed index check depends on whether any
     * parent column was configured.
     */
    public HashingManager(Context context, IConfiguration configuration) throws InitializationException {
        mContext = context;

        sharedPrefDbHelper = new SharedPrefDbHelper(mContext);

        initializeHashedColumn(configuration);
        initializeHashedIndex(configuration);
    }

    /*
     * Helper method to create the attribute map of a parent column and its optional child column
     *  */
    private Map<String, String> getAttributeObject(Map<String, String> keyValue, String key, HashVO parentHashVO, HashVO childHashVO) {
        Map<String, String> attrMap = new HashMap<String, String>();
        attrMap.put("key_type_id", parentHashVO.getColumnID());
        attrMap.put("key_value", sharedPrefDbHelper.getAttribute(keyValue.get(parentHashVO.getColumnName())));
        attrMap.put("key_value_hash", keyValue.get(parentHashVO.getColumnName()));

        if (childHashVO != null) {
            attrMap.put("attr_type_id", childHashVO.getColumnID());
            attrMap.put("attr_original_value", sharedPrefDbHelper.getAttribute(keyValue.get(childHashVO.getColumnName())));
            attrMap.put("attr_hash_value", keyValue.get(childHashVO.getColumnName()));
        } else {
            attrMap.put("attr_type_id", "0");

        }

        attrMap.put("ref_app_id", key);

        return attrMap;
    }

    /**
     *  convert the original value into hashed value by passing original value and hash it with salt.
     */
    private void hashAttribute(Map<String, String> keyValue, boolean saveAttribute, HashVO hashVO, String originalValue) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        if (!TextUtils.isEmpty(originalValue)) {

            String hashValue = mHash.getHashValue(getHashedID(), originalValue);
            if (saveAttribute && !sharedPrefDbHelper.isExist(hashValue)) {
                keyValue.put("IsAttributeMap", "Yes");
                sharedPrefDbHelper.setAttribute(hashValue, originalValue);
            }

            keyValue.put(hashVO.getColumnName(), hashValue);
        }
    }

    /**
     * Reads hashedID and hashedEventType only when hashedColumns is configured, otherwise both
     * stay null.
     */
    private void initializeHashedColumn(IConfiguration configuration) throws InitializationException {


        List<IConfiguration> hashedColumns = configuration.getConfigurations("hashedColumns");

        if (hashedColumns != null) {

            for (IConfiguration hashedColumnConfig : hashedColumns) {
                HashVO hashVO = new HashVO();
                hashVO.setColumnName(hashedColumnConfig.getValue("columnName"));
                hashVO.setColumnID(hashedColumnConfig.getValue("columnID"));
                hashVO.setAttributeType(hashedColumnConfig.getValue("attributeType"));
                String attributeType = hashedColumnConfig.getValue("attributeType");

                // An absent or empty hashedEvent list leaves the column's event set unset, which
                // means the column applies to every event.
                List<String> hashedEvents = hashedColumnConfig.getValues("hashedEvent");
                if (hashedEvents != null && !hashedEvents.isEmpty()) {
                    hashVO.setHashedEvents(new HashSet<String>(hashedColumnConfig.getValues("hashedEvent")));
                }


                hashVO.setAttributeType(attributeType);

                //Build the list of hashed columns according to their type
                if ("child".equalsIgnoreCase(attributeType)) {
                    mChildHashedColumns.add(hashVO);
                } else {
                    mParentHashedColumns.add(hashVO);
                }
            }

            //If no hashed columns defines, initialization is success none we have to do with hashing
            //If only child columns are defined than Initialization is failed as Child Hashed Attribute is defined without its parent
            if (mParentHashedColumns.size() == 0 && mChildHashedColumns.size() > 0) {
                throw new InitializationException("Initialization is failed as Parent Hashed Attribute is not defined.");
            }

            //HashedId is used as salt in hash system
            //HashedId and HashedEventType should be defined if any parent hashed column is provided
            mHashedID = configuration.getValue("hashedID");
            mHashedAttributeEventType = configuration.getValue("hashedEventType");
            // An empty hashedID or hashedEventType fails initialization only when at least one
            // parent column exists.
            if (mParentHashedColumns.size() > 0 && "".equals(mHashedID)) {
                throw new InitializationException("Initialization is failed as HashedID is not defined.");
            }
            if (mParentHashedColumns.size() > 0 && "".equals(mHashedAttributeEventType)) {
                throw new InitializationException("Initialization is failed as HashedEventType is not defined.");
            }
        }

    }

    /*
    * If Hashed Columns defined, hashed data index must be defined
    * */
    private void initializeHashedIndex(IConfiguration configuration) throws InitializationException {
        mHashedIndex = configuration.getValues("hashDataIndex");

        // Only a missing list fails here. An empty hashDataIndex list is accepted.
        if (mParentHashedColumns.size() > 0 && mHashedIndex == null) {
            throw new InitializationException("Initialization is failed as HashDataIndex is not defined.");
        }

    }


    /**
     * A column qualifies when it has no event restriction or the data carries no Event.UniqueId.
     * Otherwise its event set must contain that id.
     */
    private boolean isQualifiedAttributeToMap(Map<String, String> data, HashSet<String> hashedEvents) {
        if (hashedEvents == null) {
            return true;
        }

        if (hashedEvents.isEmpty()) {
            return true;
        }
        String eventUniqueId = data.get("Event.UniqueId");
        if (TextUtils.isEmpty(eventUniqueId)) {
            return true;
        }

        return hashedEvents.contains(eventUniqueId);
    }

    /*
    * Apply hash on attribute if required and also requires when the event type of the current context relates to the event define in hash configuration
    * */
    public Map<String, String> applyHash(Map<String, String> keyValue, boolean saveAttribute) {

        applyHashingOnAttributes(keyValue, getParentHashedColumns(), saveAttribute);

        applyHashingOnAttributes(keyValue, getChildHashedColumns(), saveAttribute);


        return keyValue;
    }

    /**
     * Uses the same event rule as isQualifiedAttributeToMap. A hashing exception ends the loop, so
     * earlier columns stay hashed and later ones keep their original values. The exception is
     * logged only in debug mode and is otherwise dropped.
     */
    public void applyHashingOnAttributes(Map<String, String> keyValue, List<HashVO> hashedColumns, boolean saveAttribute) {
        if (hashedColumns == null) {
            return;
        }
        try {
            for (HashVO hashedColumn : hashedColumns) {

                if (keyValue.containsKey(hashedColumn.getColumnName())) {
                    String originalValue = keyValue.get(hashedColumn.getColumnName());

                    if (hashedColumn.getHashedEvents() == null || hashedColumn.getHashedEvents().isEmpty()) {
                        hashAttribute(keyValue, saveAttribute, hashedColumn, originalValue);
                        continue;
                    }

                    String eventUniqueId = keyValue.get("Event.UniqueId");
                    if (TextUtils.isEmpty(eventUniqueId) || hashedColumn.getHashedEvents().contains(eventUniqueId)) {
                        hashAttribute(keyValue, saveAttribute, hashedColumn, originalValue);
                    }
                }

            }
        } catch (NoSuchAlgorithmException e) {
            if (AnalyticsContext.getContext().isDebug()) {
                Log.d(TAG, e.getMessage());
            }

        } catch (UnsupportedEncodingException e) {
            if (AnalyticsContext.getContext().isDebug()) {
                Log.d(TAG, e.getMessage());
            }
        }
    }
    /*
    * Responsible to create attribute map for all child attributes mapped to its parent attribute
    * */

    public ArrayList<Map<String, String>> createAttributeMap(Map<String, String> keyValue, String key) {
        ArrayList<Map<String, String>> arrayList = new ArrayList<Map<String, String>>();

        for (HashVO parentHashVO : getParentHashedColumns()) {

            if (!TextUtils.isEmpty(keyValue.get(parentHashVO.getColumnName())) && isQualifiedAttributeToMap(keyValue, parentHashVO.getHashedEvents())) {

                boolean isChildMapped = false;

                if (getChildHashedColumns() == null || getChildHashedColumns().size() == 0) {
                    arrayList.add(getAttributeObject(keyValue, key, parentHashVO, null));
                    continue;
                }
                for (HashVO childHashVO : getChildHashedColumns()) {

                    //If Only valid child column,Exists with the context then only add it to array
                    if (isQualifiedAttributeToMap(keyValue, childHashVO.getHashedEvents()) && !TextUtils.isEmpty(keyValue.get(childHashVO.getColumnName()))) {

                        Map<String, String> attrMap = getAttributeObject(keyValue, key, parentHashVO, childHashVO);
                        arrayList.add(attrMap);

                        isChildMapped = true;
                    }

                }


                if (!isChildMapped) {
                    //If No Child attribute map created (i.e. no exists with the context), Only parent attribute exists
                    Map<String, String> attrMap = getAttributeObject(keyValue, key, parentHashVO, null);
                    arrayList.add(attrMap);
                }
            }
        }

        return arrayList;
    }

    public List<HashVO> getChildHashedColumns() {
        return mChildHashedColumns;
    }


    public String getHashedAttributeEventType() {
        return mHashedAttributeEventType;
    }

    public String getHashedID() {
        return mHashedID;
    }

    public List<String> getHashedIndex() {
        return mHashedIndex;
    }

    public List<HashVO> getParentHashedColumns() {
        return mParentHashedColumns;
    }

}
