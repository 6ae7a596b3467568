/*
 * Wraps a SQLite database holding a profiles table of connection settings and a config table of
 * name/value settings. An instance's open() builds a DatabaseHelper and stores the writable
 * database in the static db field, and every static insert, update, delete and query method then
 * uses that field, so open() must have run before they are called. The nested helper creates both
 * tables and seeds two config defaults on a fresh install, adds columns step by step when
 * upgrading from an older schema version, and drops and rebuilds everything on a downgrade. Config
 * settings are read and written through getConfig, updateConfig and insertConfig, keyed by
 * cfg_name.
 */
package com.altabex.smartvpn.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.altabex.smartvpn.MainActivity;

/**
 * Database abstraction layer for profile data.
 */
public class ProfileDBAdapter
{
	/**
	 * Column names shared by the create SQL, the upgrade steps and the ContentValues builders;
	 * only names used in PROFILE_TBL_CREATE or added in onUpgrade are columns of the profiles
	 * table.
	 */
	public static final String KEY_ROWID = "_id"; // DB-Key for ROWID
	public static final String KEY_LISTKEY = "listkey";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_TYPE = "type";
	public static final String KEY_SERVER = "server";
	public static final String KEY_PORT = "port";
	public static final String KEY_USERNAME = "username";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_REMEMBER = "remember";
	public static final String KEY_MPPE = "mppe";
	public static final String KEY_CIPHER = "cipher";
	public static final String KEY_HMAC = "hmac";
    public static final String KEY_CERTAUTH = "certauth";
	public static final String KEY_IPSECPSK = "ipsecpsk";
	public static final String KEY_REMOTEID = "remoteid";
	public static final String KEY_PORTKNOCK = "portknock";
	public static final String KEY_PORTKNOCKKEY = "portknockkey";
	public static final String KEY_PORTKNOCKPORT = "portknockport";
    public static final String KEY_ADVANCED = "advanced";
    public static final String KEY_DEFAULTGW = "defaultgw";
    public static final String KEY_SSLV3 = "sslv3";
	public static final String KEY_DNS1 = "dns1";
	public static final String KEY_DNS2 = "dns2";
    public static final String KEY_DNSTYPE = "dnstype";
    public static final String KEY_IP1 = "ip1";
	public static final String KEY_ROUTE = "route";
	public static final String KEY_CERTIFICATE = "certificate";
	public static final String KEY_AUTORECONNECT = "autoreconnect";
	public static final String KEY_mOTP = "motp";
    public static final String KEY_mOTPSecret = "motpsecret";
    public static final String KEY_MAC = "mac";
	public static final String KEY_WIREGUARDCFG = "wireguardcfg";
	public static final String KEY_JSONConfig = "jsonconfig";

	// Database config
	public static SQLiteDatabase db;

	private static final String TAG = "ProfileDBAdapter"; //Used for logging
	private static final String DATABASE_NAME = "SmartVPN_DB";
	/**
	 * Raising this number makes the helper call onUpgrade with the stored version, so each schema
	 * change needs a matching step there; a lower number than the stored one triggers onDowngrade,
	 * which wipes both tables.
	 */
	private static final int DATABASE_VERSION = 7;
	private static final String CONFIG_TBL = "config"; // Table for app configuration data
	public static final String PROFILE_TBL = "profiles"; // Table for profile-specific data
	/**
	 * cfg_name is the primary key, so there is at most one row per setting name, which
	 * insertConfig relies on for its replace behaviour.
	 */
	private static final String CONFIG_TBL_CREATE = // SQL for creating config table
		"create table " + CONFIG_TBL + " ("+
		"cfg_name text primary key, " +
		"cfg_value text)";
    /**
     * A fresh install gets all columns at once; this column set must stay equal to what onUpgrade
     * adds to older databases, or fresh and upgraded installs would end with different tables.
     */
    private static final String PROFILE_TBL_CREATE = // SQL for creating profiles table
        "create table " + PROFILE_TBL + " (" +
                KEY_ROWID + " integer primary key autoincrement, " +
                KEY_DESCRIPTION + " text not null, " +
                KEY_TYPE + " integer, " +
                KEY_SERVER + " text not null, " +
                KEY_PORT + " integer, " +
                KEY_USERNAME + " text, " +
                KEY_PASSWORD + " text, " +
                KEY_REMEMBER + " integer," +
                KEY_MPPE + " integer, " +
                KEY_IPSECPSK + " text, " +
                KEY_ADVANCED + " integer," +
                KEY_DNS1 + " text, " +
                KEY_DNS2 + " text, " +
                KEY_ROUTE + " text," +
                KEY_CERTAUTH + " integer, " +
                KEY_DEFAULTGW + " integer, " +
                KEY_SSLV3 + " integer," +
                KEY_DNSTYPE + " integer, " +
                KEY_IP1 + " text, " +
                KEY_mOTP + " integer, " +
                KEY_mOTPSecret + " text, " +
                KEY_JSONConfig + " text)" ;

	/**
	 * Set by open() and null until then, which close() checks before closing.
	 */
	private DatabaseHelper DBHelper;
	private final Context adapterContext; // Context passed in to this class

	/**
	 * Constructor - takes the context and allows the database to be
	 * opened/created.
	 * 
	 * @param _context
	 *            the Context within which to create the database.
	 */
	public ProfileDBAdapter(Context _context)
	{
		adapterContext = _context;
	}

	/**
	 * Helper class for creating and upgrading database.
	 * 
	 * @see android.database.sqlite.SQLiteOpenHelper#SQLiteOpenHelper
	 * 
	 */


	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		Context helperContext;

		DatabaseHelper(Context _context) {

			// The null cursor factory selects the default cursors; the name and version decide
			// which file is opened and whether onCreate, onUpgrade or onDowngrade runs.
			super(_context, DATABASE_NAME, null, DATABASE_VERSION);
			helperContext = _context;
		}

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // Runs when the database has no schema yet. The config table and its two defaults are
            // created before the profiles table; if any statement fails, the later ones are
            // skipped and the exception is only printed, so open() still returns normally.
            try
            {
                db.execSQL(CONFIG_TBL_CREATE); // Create config table
                db.execSQL("INSERT INTO config VALUES ('autostart', '0')"); //Default autostart of false
                db.execSQL("INSERT INTO config VALUES ('autoreconnect', '-1')"); //Default no auto reconnect
                db.execSQL(PROFILE_TBL_CREATE); // Create profiles table
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to version " + newVersion + ", which will alter current table.");

            // The version checks are separate ifs with no else, so every step at or above the
            // stored version runs: upgrading from version 4 runs the blocks for <=6, <=5 and <=4,
            // adding jsonconfig, the config table with its defaults, and the two motp columns.
            if(oldVersion<= 6) {
                db.execSQL("ALTER TABLE " + PROFILE_TBL + " ADD COLUMN " + KEY_JSONConfig + " text");
            }

            if(oldVersion <= 5)
            {
              db.execSQL(CONFIG_TBL_CREATE); // Create config table
              db.execSQL("INSERT INTO config VALUES ('autostart', '0')"); //Default autostart of false
              db.execSQL("INSERT INTO config VALUES ('autoreconnect', '-1')"); //Default no auto reconnect
            }
            if(oldVersion <= 4)
            {
                db.execSQL("ALTER TABLE " + PROFILE_TBL + " ADD COLUMN " + KEY_mOTP + " integer");
                db.execSQL("ALTER TABLE " + PROFILE_TBL + " ADD COLUMN " + KEY_mOTPSecret + " text");
            }
            if(oldVersion <= 3)
            {
                db.execSQL("ALTER TABLE " + PROFILE_TBL + " ADD COLUMN " + KEY_DNSTYPE + " integer");
                db.execSQL("ALTER TABLE " + PROFILE_TBL + " ADD COLUMN " + KEY_IP1 + " text");
            }
            if(oldVersion <= 2)
            {
                db.execSQL("ALTER TABLE " + PROFILE_TBL + " ADD COLUMN " + KEY_CERTAUTH + " integer");
                db.execSQL("ALTER TABLE " + PROFILE_TBL + " ADD COLUMN " + KEY_DEFAULTGW + " integer");
                db.execSQL("ALTER TABLE " + PROFILE_TBL + " ADD COLUMN " + KEY_SSLV3 + " integer");
            }
            // Only a database stored at exactly version 2 gets this copy, which fills certauth
            // from mppe and defaultgw from advanced in every row; it must follow the block above
            // that adds those columns.
            if(oldVersion == 2)
            {
                db.execSQL("UPDATE " +  PROFILE_TBL + " SET " + KEY_CERTAUTH + "=" + KEY_MPPE + ", " + KEY_DEFAULTGW + "=" + KEY_ADVANCED);
            }
        }
 
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
 

            Log.w(TAG,
                    "Downgrading database from version " + oldVersion + " to version "
                            + newVersion + ", which will destroy all old data.");

            // All rows in both tables are lost here; onCreate then rebuilds the schema and the
            // config defaults at the lower version.
            if(oldVersion > newVersion)
            {
                db.execSQL("DROP TABLE IF EXISTS config");
                db.execSQL("DROP TABLE IF EXISTS profiles");
                onCreate(db);
            }
        }
	}

	/**
	 * Check to see if the database is open
	 * 
	 * @return a boolean indicated if the profile database is currently open
	 */
	public boolean isOpen()
	{
		// Checks the shared static db, so it reports on whichever instance opened it last; a
		// non-null db whose connection has been closed also counts as not open.
		return db != null && db.isOpen();
	}
	
	/**
	 * Open the profile database. If it cannot be opened, try to create a new
	 * profile database. If it cannot be created, throw an SQLException
	 * 
	 * @throws SQLException
	 *             if database can not be opened or created
	 */

	public void open() throws SQLException
	{
		// Each call makes a new helper and replaces the static db, so every static method
		// afterwards uses this connection; getWritableDatabase creates or migrates the schema
		// before returning.
		DBHelper = new DatabaseHelper(adapterContext);
		db = DBHelper.getWritableDatabase();
	}

	/**
	 * Close the database
	 * 
	 */
	public void close()
	{
		// A close before any open() does nothing because the helper is still null.
		if (DBHelper != null)
		{
			DBHelper.close();
		}
	}

	/*
	 * **********************************************************************
	 * * PUBLIC BASIC INSERT/DELETE/QUERY/UPDATE ROUTINES *
	 * **********************************************************************
	 */


	public static long insertProfile(String desc, int type, String server,int port, String userName, String password, int mppe,String IPSecPSK, int advanced, String dns1, String dns2, String route, int certAuth, int defaultGW, int sslv3, int dnsType,String ip1,int motpVal, String motpSecret, String jsonConfig)
	{
		// Builds one row from the arguments; insert returns the new _id, or -1 if the row cannot
		// be written.
		ContentValues newProfile = new ContentValues();
		newProfile.put(KEY_DESCRIPTION, desc);
		newProfile.put(KEY_TYPE, type);
		newProfile.put(KEY_SERVER, server);
		newProfile.put(KEY_PORT, port);
		newProfile.put(KEY_USERNAME, userName);
		newProfile.put(KEY_PASSWORD, password);
		// remember is 1 only when both credentials are non-empty, e.g. user "bob" with password ""
		// stores 0; a null userName or password throws a NullPointerException before anything is
		// inserted.
		newProfile.put(KEY_REMEMBER, userName.isEmpty() || password.isEmpty()?0:1);
		newProfile.put(KEY_MPPE, mppe);
		newProfile.put(KEY_IPSECPSK, IPSecPSK);
		newProfile.put(KEY_ADVANCED, advanced);
        newProfile.put(KEY_DNS1, dns1);
        newProfile.put(KEY_DNS2, dns2);
        newProfile.put(KEY_ROUTE, route);
        newProfile.put(KEY_CERTAUTH, certAuth);
        newProfile.put(KEY_DEFAULTGW, defaultGW);
        newProfile.put(KEY_SSLV3, sslv3);
        newProfile.put(KEY_DNSTYPE, dnsType);
        newProfile.put(KEY_IP1, ip1);
        newProfile.put(KEY_mOTP, motpVal);
        newProfile.put(KEY_mOTPSecret, motpSecret);
        newProfile.put(KEY_JSONConfig, jsonConfig);

		return db.insert(PROFILE_TBL, null, newProfile);
	}

	public static void deleteProfile(long _rowIndex)
	{
		// The id is concatenated into the where clause; an id with no matching row deletes
		// nothing.
		db.delete(PROFILE_TBL, KEY_ROWID + "=" + _rowIndex, null);
	}

	public static Cursor getAllProfiles()
	{
		// Returns every profile with the columns in the order listed, so index 0 is _id and the
		// last index is jsonconfig; the caller owns the cursor and must close it.
		return db.query(PROFILE_TBL, new String[]
		{ KEY_ROWID, KEY_DESCRIPTION, KEY_TYPE, KEY_SERVER,
            KEY_PORT, KEY_USERNAME, KEY_PASSWORD, KEY_REMEMBER,
            KEY_MPPE, KEY_IPSECPSK, KEY_ADVANCED, KEY_DNS1, KEY_DNS2, KEY_ROUTE, KEY_CERTAUTH, KEY_DEFAULTGW, KEY_SSLV3, KEY_DNSTYPE, KEY_IP1, KEY_mOTP,KEY_mOTPSecret, KEY_JSONConfig }, null, null, null, null, null);
	}

	/**
	 * Update the database information for a given profile
	 * 
	 * @param oldId
	 *            - profile _id
	 * @param desc
	 *            - description
	 * @param server
	 *            - server URI/IP address
	 * @param port
	 *            - server port
	 * @param userName
	 *            - username to remember
	 * @param password
	 *            - password to remember
	 */
	public static void updateProfileServerInfo(long oldId, String desc, int type, String server,
			int port, String userName, String password, int mppe, String IPSecPSK, int advanced, String dns1, String dns2, String route, int certAuth, int defaultGW, int sslv3, int dnsType,String ip1, int motpVal, String motpSecret, String jsonConfig)
	{
		// Rewrites every stored column of the row whose _id is oldId, with the same remember rule
		// as insertProfile; an id with no matching row updates nothing.
		ContentValues newProfile = new ContentValues();
		newProfile.put(KEY_DESCRIPTION, desc);
		newProfile.put(KEY_TYPE, type);
		newProfile.put(KEY_SERVER, server);
		newProfile.put(KEY_PORT, port);
		newProfile.put(KEY_USERNAME, userName);
		newProfile.put(KEY_PASSWORD, password);
		// Cleared credentials are no longer remembered.
		newProfile.put(KEY_REMEMBER, (!userName.isEmpty() && !password.isEmpty()) ? 1 : 0);
		newProfile.put(KEY_MPPE, mppe);
		newProfile.put(KEY_IPSECPSK, IPSecPSK);
		newProfile.put(KEY_ADVANCED, advanced);
        newProfile.put(KEY_DNS1, dns1);
        newProfile.put(KEY_DNS2, dns2);
        newProfile.put(KEY_ROUTE, route);
        newProfile.put(KEY_CERTAUTH, certAuth);
        newProfile.put(KEY_DEFAULTGW, defaultGW);
        newProfile.put(KEY_SSLV3, sslv3);
        newProfile.put(KEY_DNSTYPE, dnsType);
        newProfile.put(KEY_IP1, ip1);
        newProfile.put(KEY_mOTP, motpVal);
        newProfile.put(KEY_mOTPSecret, motpSecret);
        newProfile.put(KEY_JSONConfig, jsonConfig);
		db.update(PROFILE_TBL, newProfile, KEY_ROWID + "=" + oldId, null);
	}

	public static void updateProfileUserInfo(long _id, String username, String password, int remember)
	{
		// Unlike the other writes, remember is taken from the caller instead of being derived from
		// the credentials.
		ContentValues newProfile = new ContentValues();
		newProfile.put(KEY_USERNAME, username);
		newProfile.put(KEY_PASSWORD, password);
		newProfile.put(KEY_REMEMBER, remember);

		// If the connection was closed, it is reopened through MainActivity.pdb before the update
		// runs.
		if(!MainActivity.pdb.isOpen())
			MainActivity.pdb.open();

		db.update(PROFILE_TBL, newProfile, KEY_ROWID + "=" + _id, null);
	}

	public static String getConfig(String _cfgName)
	{
		// The name is passed as a bound argument, and the try block closes the cursor even when
		// the value is returned early.
		try (Cursor rslt = db.query(CONFIG_TBL, new String[]
		{ "cfg_value" }, "cfg_name=?", new String[]
		{ _cfgName }, null, null, null))
		{
			if (rslt.moveToFirst()) // Check for value from database
			{
				return rslt.getString(0); // Return database value
			}
		}
		// No matching row gives an empty string, so a missing setting and a stored empty value
		// look the same to callers.
		return "";
	}

    public static void updateConfig(String _cfgName, String _value)
    {
        ContentValues newValue = new ContentValues();
        // Uses getConfig's empty result to decide whether the key already exists.
        String rslt = ProfileDBAdapter.getConfig(_cfgName);
        // Because of that, a key whose stored value is empty gets a second insert, which replaces
        // the stored row.
        if (rslt.isEmpty())
        {
            ProfileDBAdapter.insertConfig(_cfgName,_value);
        }
        else
        {
            // Only cfg_value changes; the row is matched by name.
            newValue.put("cfg_value", _value);
            db.update(CONFIG_TBL, newValue, "cfg_name=?", new String[]
            { _cfgName });
        }
    }

    public static void insertConfig(String _cfgName, String _value)
    {
        ContentValues newValue = new ContentValues();
        newValue.put("cfg_name", _cfgName);
        newValue.put("cfg_value", _value);
        // CONFLICT_REPLACE turns a duplicate cfg_name into a replacement of the existing row, so
        // this call inserts or overwrites.
        db.insertWithOnConflict(CONFIG_TBL, null, newValue, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
