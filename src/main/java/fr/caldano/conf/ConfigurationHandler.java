/*
 * Collects the remote configuration from SAX-style callbacks: startElement raises a flag for each
 * known element name, characters stores the text received while a flag is up, and endElement
 * lowers it. Every value is kept as raw text and stays null when its element never appears. The
 * handler is Serializable so APConfManager can write the filled instance to disk and read it back
 * as the cached configuration.
 */
package fr.caldano.conf;

import fr.caldano.AbstractHandler;

import java.io.Serializable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ConfigurationHandler extends AbstractHandler implements Serializable {

	/**
	 * Changing this makes previously saved conf files fail to deserialize, and APConfManager then
	 * reports no configuration.
	 */
	private static final long serialVersionUID = -4004957688089615241L;
	
	/**
	 * There is one flag per recognised element; the handler holds only strings and booleans.
	 */
	private boolean in_root=false;
	private boolean in_appName=false;
	private boolean in_appKey=false;
	private boolean in_pubEnabled=false;
	private boolean in_pushEnabled=false;
	private boolean in_crashReportEnabled=false;
	private boolean in_pollsEnabled=false;
	private boolean in_appreciationEnabled=false;
	private boolean in_locationEnabled=false;
	private boolean in_tutoEnabled=false;
	private boolean in_statsEnabled=false;
	private boolean in_hasmessEnabled=false;

	/**
	 * Each field holds raw element text such as "true"; APConfManager treats only the exact string
	 * "true" as enabled.
	 */
	private String appName, appKey, pubEnabled, pushEnabled, appreciationEnabled, pollsEnabled, crashReportEnabled, locationEnabled, tutoEnabled, statsEnabled;
	private String hasmessEnabled;
	
	
	/* Getters et Setters */
	public String getAppName() {
		return appName;
	}

	/**
	 * Setters are not called during parsing, but values set through them are serialized along with
	 * parsed ones.
	 */
	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getPubEnabled() {
		return pubEnabled;
	}

	public void setPubEnabled(String pubEnabled) {
		this.pubEnabled = pubEnabled;
	}

	public String getPushEnabled() {
		return pushEnabled;
	}

	public void setPushEnabled(String pushEnabled) {
		this.pushEnabled = pushEnabled;
	}

	public String getAppreciationEnabled() {
		return appreciationEnabled;
	}

	public void setAppreciationEnabled(String appreciationEnabled) {
		this.appreciationEnabled = appreciationEnabled;
	}

	public String getPollsEnabled() {
		return pollsEnabled;
	}

	public void setPollsEnabled(String pollsEnabled) {
		this.pollsEnabled = pollsEnabled;
	}

	public String getCrashReportEnabled() {
		return crashReportEnabled;
	}

	public void setCrashReportEnabled(String crashReportEnabled) {
		this.crashReportEnabled = crashReportEnabled;
	}

	public String getLocationEnabled() {
		return locationEnabled;
	}

	public void setLocationEnabled(String locationEnabled) {
		this.locationEnabled = locationEnabled;
	}

	public String getTutoEnabled() {
		return tutoEnabled;
	}

	public void setTutoEnabled(String tutoEnabled) {
		this.tutoEnabled = tutoEnabled;
	}

	public String getStatsEnabled() {
		return statsEnabled;
	}

	public void setStatsEnabled(String statsEnabled) {
		this.statsEnabled = statsEnabled;
	}

	public String getHasmessEnabled() {
		return hasmessEnabled;
	}

	public void setHasmessEnabled(String hasmessEnabled) {
		this.hasmessEnabled = hasmessEnabled;
	}
	/* GETTERS && SETTERS ********************************** */

	
	@Override
	public void characters(String s) throws SAXException {
		
		// The first raised flag in this order decides the target field, and text arriving while no
		// flag is up, as in root or unknown elements, is dropped. Assignment replaces rather than
		// appends, so if this is called more than once for one element the last string is kept.
		if(in_appName)
			appName=s;
		else if(in_appKey)
			appKey=s;
		else if(in_pubEnabled)
			pubEnabled=s;
		else if(in_pollsEnabled)
			pollsEnabled=s;
		else if(in_pushEnabled)
			pushEnabled=s;
		else if(in_crashReportEnabled)
			crashReportEnabled=s;
		else if(in_appreciationEnabled)
			appreciationEnabled=s;
		else if(in_pollsEnabled)
			pollsEnabled=s;
		else if(in_locationEnabled)
			locationEnabled=s;
		else if(in_statsEnabled)
			statsEnabled=s;
		else if(in_tutoEnabled)
			tutoEnabled=s;
		else if(in_hasmessEnabled)
			hasmessEnabled=s;
	}
	
	
	@Override
	public void endElement(String uri, String name) throws SAXException {
		
		// Names are compared exactly and case-sensitively; an unknown closing tag changes nothing.
		if(name.equals("root"))
			in_root=false;
		else if(name.equals("NAME_APP"))
			in_appName=false;
		else if(name.equals("APP_KEY"))
			in_appKey=false;
		else if(name.equals("AdEnabled"))
			in_pubEnabled=false;
		else if(name.equals("PollEnabled"))
			in_pollsEnabled=false;
		else if(name.equals("LocationEnabled"))
			in_locationEnabled=false;
		else if(name.equals("PushEnabled"))
			in_pushEnabled=false;
		else if(name.equals("CrashReportEnabled"))
			in_crashReportEnabled=false;
		else if(name.equals("CommentEnabled"))
			in_appreciationEnabled=false;
		else if(name.equals("StatsEnabled"))
			in_statsEnabled=false;
		else if(name.equals("TutoEnabled"))
			in_tutoEnabled=false;
		else if(name.equals("HasMessEnabled"))
			in_hasmessEnabled=false;
	}
	
	@Override
	public void startElement(String uri, String name, Attributes attributes) throws SAXException
	{
		// Element names map to fields as follows: NAME_APP to appName, APP_KEY to appKey,
		// AdEnabled to pubEnabled, PollEnabled to pollsEnabled and CommentEnabled to
		// appreciationEnabled; the other names match their fields. Attributes are ignored.
		if(name.equals("root"))
			in_root=true;
		else if(name.equals("NAME_APP"))
			in_appName=true;
		else if(name.equals("APP_KEY"))
			in_appKey=true;
		else if(name.equals("AdEnabled"))
			in_pubEnabled=true;
		else if(name.equals("PollEnabled"))
			in_pollsEnabled=true;
		else if(name.equals("LocationEnabled"))
			in_locationEnabled=true;
		else if(name.equals("PushEnabled"))
			in_pushEnabled=true;
		else if(name.equals("CrashReportEnabled"))
			in_crashReportEnabled=true;
		else if(name.equals("CommentEnabled"))
			in_appreciationEnabled=true;
		else if(name.equals("StatsEnabled"))
			in_statsEnabled=true;
		else if(name.equals("TutoEnabled"))
			in_tutoEnabled=true;
		else if(name.equals("HasMessEnabled"))
			in_hasmessEnabled=true;
	}


}
