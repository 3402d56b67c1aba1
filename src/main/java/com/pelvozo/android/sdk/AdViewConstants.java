/*
 * Attribute names, as plain strings, that an XML layout can use to set the view's log level and
 * its cid, kw, mpo and mpt values.
 */
package com.pelvozo.android.sdk;

public interface AdViewConstants
{
	public static final String xml_layout_attribute_logLevel = "logLevel";
	public static final String xml_layout_attribute_cid = "cid";
	public static final String xml_layout_attribute_kw = "kw";
	public static final String xml_layout_attribute_mpo = "mpo";
	public static final String xml_layout_attribute_mpt = "mpt";
}
