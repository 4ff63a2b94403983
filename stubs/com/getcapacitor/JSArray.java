// Stand-in for Capacitor's JSArray (see README).
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {}
