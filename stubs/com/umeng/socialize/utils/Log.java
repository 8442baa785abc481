// Stands in for Umeng social's log switch (com.umeng.socialize.utils.Log).
package com.umeng.socialize.utils;

public class Log {
    public static boolean LOG = true;
}
