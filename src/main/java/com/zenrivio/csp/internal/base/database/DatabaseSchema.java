/*
 * Holds SQLite statements as string arrays in four sets (core, events, apps and merged), plus one
 * query that lists user tables. Each array is an ordered list of statements. Its INSERT rows need
 * tb_keystore to exist, so they sit after that table's CREATE. Several tables recur across arrays
 * with different columns, keys or types. A change to one definition is not carried to the others,
 * and code reading a column must match the set its database was built from.
 */
package com.zenrivio.csp.internal.base.database;

public class DatabaseSchema {
    /**
     * Eighteen CREATE statements followed by three tb_keystore seed rows. The seed rows use the
     * distinct app_id values _1, _2 and _3, which matters because app_id is UNIQUE and a repeated
     * one would make that INSERT fail. The keystore columns after app_id have no declared type, so
     * SQLite stores each value as given; here every value is inserted as text, including
     * numeric-looking ones such as '1000'. tb_deviceinfo and tb_servicediscovery declare a primary
     * key, so each holds at most one row per deviceid or appid.
     */
    public static String[] CORE_SCHEMA = {
            "CREATE TABLE tb_environment(env TEXT);",
            "CREATE TABLE tb_cdcdevices(mac_address TEXT UNIQUE,mac_type TEXT,bluetooth_name TEXT,category TEXT,device_type TEXT," +
                    "host_name TEXT,manufacturer TEXT,model TEXT,os TEXT,islocal TEXT,raw_bluetoothcod TEXT,raw_dhcpparameteroptions TEXT," +
                    "raw_dhcpvendorname TEXT,extendedjson TEXT);",
            "CREATE TABLE tb_cdcdiscoverycache(nwid TEXT UNIQUE,deviceid TEXT,json TEXT,ttl TEXT,lastupdatedtime TEXT);",
            "CREATE TABLE tb_cdcnetworkmap(device_mac TEXT,gateway_mac TEXT,ipaddress TEXT,lastseentime TEXT);",
            "CREATE TABLE tb_cdcproperties(name TEXT UNIQUE,value TEXT,lastupdated TEXT);",
            "CREATE TABLE tb_initproperties(name TEXT UNIQUE,value TEXT,lastupdated TEXT);",
            "CREATE TABLE tb_sharedcid(packagename TEXT UNIQUE, cid TEXT ,lastupdated TEXT,value TEXT);",
            "CREATE TABLE tb_cspeventcache(appid TEXT,eventid TEXT,category TEXT,eventdata TEXT,version TEXT);",
            "CREATE TABLE tb_deviceinfo(deviceid TEXT, tempid TEXT, ttl TEXT, lastEnrollmentTime TEXT,enrollstatus TEXT, PRIMARY KEY (deviceid));",
            "CREATE TABLE tb_devicenonceinfo(tempid1 TEXT, tempid2 TEXT);",
            "CREATE TABLE tb_messages(cmdunqid TEXT UNIQUE,message TEXT,validitytime TEXT,ackstatus TEXT,sendstatus TEXT);",
            "CREATE TABLE tb_keystore(app_id TEXT UNIQUE, app_key, shared_key, vendor_id, hash_iterations, secure_padding_length, security_type, security_version);",
            "CREATE TABLE tb_networkinfo(networkid TEXT UNIQUE,gatewaymac TEXT,routermac TEXT,ssid TEXT,type TEXT, lastEnrollmentTime TEXT);",
            "CREATE TABLE tb_partnervalues(app_id TEXT, name TEXT, value TEXT);",
            "CREATE TABLE tb_tasks(name TEXT, lastExecution TEXT);",
            "CREATE TABLE tb_servicediscovery(appid TEXT, routing_params TEXT, sdjson TEXT, ttl TEXT, etag TEXT, PRIMARY KEY (appid));",
            "CREATE TABLE tb_policy(appId TEXT, config TEXT, lastRetrievalTime TEXT, params TEXT, etag TEXT, PRIMARY KEY (appId));",
            "CREATE TABLE tb_custompolicy(appId TEXT, category TEXT, config TEXT, ttl TEXT, params TEXT, etag TEXT, respAdditionalInfo TEXT);",
            "INSERT INTO tb_keystore(app_id,app_key,shared_key,vendor_id,hash_iterations,secure_padding_length,security_type,security_version) " +
                    "VALUES('YOUR_APP_ID_1', 'YOUR_APP_KEY_1'," +
                    "'YOUR_SHARED_KEY_1','YOUR_VENDOR_ID','1000','6','1','V1') ;",
            "INSERT INTO tb_keystore(app_id,app_key,shared_key,vendor_id,hash_iterations,secure_padding_length,security_type,security_version) " +
                    "VALUES('YOUR_APP_ID_2', 'YOUR_APP_KEY_2'," +
                    "'YOUR_SHARED_KEY_2','YOUR_VENDOR_ID','1000','6','1','V1') ;",
            "INSERT INTO tb_keystore(app_id,app_key,shared_key,vendor_id,hash_iterations,secure_padding_length,security_type,security_version) " +
                    "VALUES('YOUR_APP_ID_3', 'YOUR_APP_KEY_1'," +
                    "'YOUR_SHARED_KEY_1','YOUR_VENDOR_ID','1000','6','1','V1');"

    };
    /**
     * Lists the names of ordinary tables by reading sqlite_master. It leaves out android_metadata,
     * which Android creates, and sqlite_sequence, which SQLite creates for AUTOINCREMENT, so only
     * tables from these scripts are returned. For example, a database built from EVENTS_SCHEMA
     * yields tb_events, tb_staging, tb_eventupload and tb_telemetrystore.
     */
    public static String TABLE_LIST_QUERY =
            "SELECT name FROM sqlite_master " +
                    "WHERE type='table'" +
                    "AND name != 'android_metadata' " +
                    "AND name != 'sqlite_sequence';";

    /**
     * tb_events and tb_staging declare the same seven columns in the same order, so a row can move
     * from one to the other column for column. Adding a column to one without the other breaks
     * that match. tb_telemetrystore keeps one row per id because id is UNIQUE.
     */
    public static String[] EVENTS_SCHEMA = {
            "CREATE TABLE tb_events(appId TEXT, eventType TEXT, sourceId TEXT default \"NULL\" , data TEXT, version TEXT , rawdata TEXT ,eventformat TEXT);",
            "CREATE TABLE tb_staging(appId TEXT, eventType TEXT, sourceId TEXT default \"NULL\", data TEXT, version TEXT , rawdata TEXT ,eventformat TEXT);",
            "CREATE TABLE tb_eventupload(appid TEXT, eventType TEXT, lastUploadTime TEXT);",
            "CREATE TABLE tb_telemetrystore(id TEXT UNIQUE, jsonvalue TEXT);"
    };

    /**
     * Twelve CREATE statements and no seed rows. The last three tables, tb_servicediscovery,
     * tb_policy and tb_custompolicy, are written the same as in CORE_SCHEMA, so an edit to either
     * copy should be made to both. Here tb_channelkeys includes a channelname column, unlike its
     * MERGED_SCHEMA form.
     */
    public static String[] APPS_SCHEMA = {
            "CREATE TABLE tb_appid(app_id TEXT UNIQUE,state TEXT, ppMeteringData TEXT);",
            "CREATE TABLE tb_appData(appid TEXT UNIQUE,data TEXT, lastUpdateTime TEXT);",
            "CREATE TABLE tb_appregistration(appid TEXT, eventid TEXT, channelname TEXT, token TEXT, intent_filter TEXT, methodname TEXT, receiver_class_name TEXT);",
            "CREATE TABLE tb_cdcapps(appid TEXT ,type TEXT ,params Text,lastRegisteredTime TEXT);",
            "CREATE TABLE tb_channelkeys(appid TEXT, channelname TEXT, channelsjson TEXT, ttl text);",
            "CREATE TABLE tb_cspeventcontext(appid TEXT,eventid TEXT,category TEXT,registrationdata TEXT,passthrudata TEXT,eventappid TEXT);",
            "CREATE TABLE tb_devicecallback(appid TEXT,dllpath TEXT);",
            "CREATE TABLE tb_cdcstore(app_id_svc_name TEXT UNIQUE, svc_data TEXT, action TEXT, init_params TEXT, ttl TEXT, refresh_interval TEXT, protected TEXT);",
            "CREATE TABLE tb_genericcachestore(app_id_svc_name TEXT UNIQUE, svc_type TEXT, init_params TEXT, svc_data TEXT, ttl TEXT, data_expiry_interval TEXT);",
            "CREATE TABLE tb_servicediscovery(appid TEXT, routing_params TEXT, sdjson TEXT, ttl TEXT, etag TEXT, PRIMARY KEY (appid));",
            "CREATE TABLE tb_policy(appId TEXT, config TEXT, lastRetrievalTime TEXT, params TEXT, etag TEXT, PRIMARY KEY (appId));",
            "CREATE TABLE tb_custompolicy(appId TEXT, category TEXT, config TEXT, ttl TEXT, params TEXT, etag TEXT, respAdditionalInfo TEXT);"


    };

    /**
     * Twenty-nine tables in one script, followed by two tb_keystore seed rows with app_id _1 and
     * _3. Several definitions are narrower than in the split sets. tb_servicediscovery and
     * tb_policy have no etag and no primary key. tb_deviceinfo has no primary key, so repeated
     * deviceid rows are allowed. tb_events lacks version, rawdata and eventformat. tb_channelkeys
     * lacks channelname, and tb_environment.env is untyped. The set has tb_cspinstrumentation and
     * tb_analytics, which the split sets lack. It has no tb_initproperties, tb_sharedcid,
     * tb_custompolicy or tb_staging.
     */
    public static String[] MERGED_SCHEMA = {
            "CREATE TABLE tb_environment(env);",
            "CREATE TABLE tb_cspinstrumentation(apiname TEXT, timetaken INT);",
            "CREATE TABLE tb_keystore(app_id TEXT UNIQUE, app_key, shared_key, vendor_id, hash_iterations, secure_padding_length, security_type, security_version);",
            "CREATE TABLE tb_servicediscovery(appid TEXT, routing_params TEXT, sdjson TEXT, ttl TEXT);",
            "CREATE TABLE tb_appid(app_id TEXT UNIQUE,state TEXT, ppMeteringData TEXT);",
            "CREATE TABLE tb_appData(appid TEXT UNIQUE,data TEXT, lastUpdateTime TEXT);",
            "CREATE TABLE tb_deviceinfo(deviceid TEXT, tempid TEXT, ttl TEXT, lastEnrollmentTime TEXT,enrollstatus TEXT);",
            "CREATE TABLE tb_devicenonceinfo(tempid1 TEXT, tempid2 TEXT);",
            "CREATE TABLE tb_devicecallback(appid TEXT,dllpath TEXT);",
            "CREATE TABLE tb_events(appId TEXT, eventType TEXT, sourceId TEXT default \"NULL\" , data TEXT);",
            "CREATE TABLE tb_eventupload(appid TEXT, eventType TEXT, lastUploadTime TEXT);",
            "CREATE TABLE tb_tasks(name TEXT, lastExecution TEXT);",
            "CREATE TABLE tb_policy(appId TEXT, config TEXT, lastRetrievalTime TEXT, params TEXT);",
            "CREATE TABLE tb_channelkeys(appid TEXT, channelsjson TEXT, ttl text);",
            "CREATE TABLE tb_appregistration(appid TEXT, eventid TEXT, channelname TEXT, token TEXT, intent_filter TEXT, methodname TEXT, receiver_class_name TEXT);",
            "CREATE TABLE tb_cdcstore(app_id_svc_name TEXT UNIQUE, svc_data TEXT, action TEXT, init_params TEXT, ttl TEXT, refresh_interval TEXT, protected TEXT);",
            "CREATE TABLE tb_networkinfo(networkid TEXT UNIQUE,gatewaymac TEXT,routermac TEXT,ssid TEXT,type TEXT, lastEnrollmentTime TEXT);",
            "CREATE TABLE tb_cdcapps(appid TEXT ,type TEXT ,params Text,lastRegisteredTime TEXT);",
            "CREATE TABLE tb_cdcnetworkmap(device_mac TEXT,gateway_mac TEXT,ipaddress TEXT,lastseentime TEXT);",
            "CREATE TABLE tb_cdcdevices(mac_address TEXT UNIQUE,mac_type TEXT,bluetooth_name TEXT,category TEXT,device_type TEXT," +
                    "host_name TEXT,manufacturer TEXT,model TEXT,os TEXT,islocal TEXT,raw_bluetoothcod TEXT,raw_dhcpparameteroptions TEXT," +
                    "raw_dhcpvendorname TEXT,extendedjson TEXT);",
            "CREATE TABLE tb_cdcproperties(name TEXT UNIQUE,value TEXT,lastupdated TEXT);",
            "CREATE TABLE tb_cdcdiscoverycache(nwid TEXT UNIQUE,deviceid TEXT,json TEXT,ttl TEXT,lastupdatedtime TEXT);",
            "CREATE TABLE tb_cspeventcontext(appid TEXT,eventid TEXT,category TEXT,registrationdata TEXT,passthrudata TEXT,eventappid TEXT);",
            "CREATE TABLE tb_cspeventcache(appid TEXT,eventid TEXT,category TEXT,eventdata TEXT,version TEXT);",
            "CREATE TABLE tb_genericcachestore(app_id_svc_name TEXT UNIQUE, svc_type TEXT, init_params TEXT, svc_data TEXT, ttl TEXT, data_expiry_interval TEXT);",
            "CREATE TABLE tb_messages(cmdunqid TEXT UNIQUE,message TEXT,validitytime TEXT,ackstatus TEXT,sendstatus TEXT);",
            "CREATE TABLE tb_analytics(app_id TEXT, data TEXT);",
            "CREATE TABLE tb_partnervalues(app_id TEXT, name TEXT, value TEXT);",
            "CREATE TABLE tb_telemetrystore(id TEXT UNIQUE, jsonvalue TEXT);",
            "INSERT INTO tb_keystore(app_id,app_key,shared_key,vendor_id,hash_iterations,secure_padding_length,security_type,security_version) " +
                    "VALUES('YOUR_APP_ID_1', 'YOUR_APP_KEY_1'," +
                    "'YOUR_SHARED_KEY_1','YOUR_VENDOR_ID','1000','6','1','V1') ;",
            "INSERT INTO tb_keystore(app_id,app_key,shared_key,vendor_id,hash_iterations,secure_padding_length,security_type,security_version) " +
                    "VALUES('YOUR_APP_ID_3', 'YOUR_APP_KEY_1'," +
                    "'YOUR_SHARED_KEY_1','YOUR_VENDOR_ID','1000','6','1','V1');"

    };
}
