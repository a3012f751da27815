/*
 * Wraps the app's default SharedPreferences with typed put and get methods keyed by string. Each
 * call fetches the default preferences from the held Context. Every write uses commit(), which
 * stores the change synchronously before returning. Reads take a default that is returned when the
 * key is absent.
 */
package com.talmeto.wagondriver.utils

import android.content.Context
import android.preference.PreferenceManager

class SharedPreferencesHelper(var mContext:Context?) {

    fun putInt( key:String , value:Int ){
        val editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit()
        editor.putInt(key  , value)
        editor.commit()
    }

    fun putBoolean( key:String , value:Boolean ){
        val editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit()
        editor.putBoolean(key  , value)
        editor.commit()
    }

    fun putString( key:String , value:String? ){
        val editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit()
        editor.putString(key  , value)
        editor.commit()
    }

    fun putFloat( key:String , value:Float ){
        val editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit()
        editor.putFloat(key  , value)
        editor.commit()
    }

    fun putLong( key:String , value:Long ){
        val editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit()
        editor.putLong(key  , value)
        editor.commit()
    }

    fun getLong( key:String ,  _default:Long ):Long{
        return PreferenceManager.getDefaultSharedPreferences(mContext).getLong(key,_default)
    }

    fun getFloat( key:String ,  _default:Float ):Float{
        return PreferenceManager.getDefaultSharedPreferences(mContext).getFloat(key,_default)
    }

    /**
     * If the read fails, for example because the key holds a value of another type, the stack
     * trace is printed and "" is returned instead of _default.
     */
    fun getString(  key:String ,  _default:String? ):String? {
        try {
            return    PreferenceManager.getDefaultSharedPreferences(mContext).getString(key,_default)
        }catch (e:Exception){
            e.printStackTrace()
            return ""
        }
    }

    fun getInt( key:String , _default:Int):Int {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getInt(key , _default)
    }

    fun getBoolean( key:String , _default:Boolean):Boolean {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(key , _default)
    }

    /**
     * Removes every key in the default preferences, including the driver, token and shipment
     * entries that TransportUtils keeps there.
     */
    fun clearPreferences(){
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().clear().commit()
    }


    companion object {
        /**
         * Same lookup as the instance getString, for callers without a helper instance; it also
         * returns "" when the read fails.
         */
        fun getString(key: String, _default: String,mContext: Context?): String? {
            try {
                return    PreferenceManager.getDefaultSharedPreferences(mContext).getString(key,_default)
            }catch (e:Exception){
                e.printStackTrace()
                return ""
            }
        }
    }
}
