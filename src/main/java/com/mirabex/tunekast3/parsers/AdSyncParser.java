/*
 * Turns ad-sync response text into an AdSyncData by trying JSON first, then XML, and falling back
 * to an empty AdSyncData, so parse never returns null. Both attempts read only an ad-sync id: the
 * "ad_sync_id" key in JSON, or the text of the first "title" inside the first "item" element in
 * XML. The injected TestingHelper must be set before parse runs, because parse uses it with no
 * null check.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.AdSyncData;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.norvazo.logging.LogFactory;
import com.google.inject.Inject;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AdSyncParser implements Parser<AdSyncData> {

	@Inject
	private TestingHelper testingHelper;
	
	public AdSyncParser() {		

	}


	@Override
	public AdSyncData parse(String content) {
		// The helper's return value, cast to String, is what gets parsed, not the raw content.
		String preparedContent = (String) testingHelper.prepareTestData(1000, content);
		testingHelper.test(1002, preparedContent);

		AdSyncData adData = parseAsJson(preparedContent);
		if(adData == null){
			adData = parseAsXmlDocument(preparedContent);		
			if(adData==null){
				adData = new AdSyncData();
			}
		}

		LogFactory.get().i(AdSyncParser.class, "AdSyncDataParser : " + adData);
		testingHelper.test(2000, adData);
		return adData;
	}

	public AdSyncData parseAsJson(String content) {
		AdSyncData adData = null;

		try{
			// Empty or null content, or text that is not a JSON object, leaves the result null so
			// that parse tries XML next. Valid JSON without "ad_sync_id" gives an id of "".
			if(!TextUtils.isEmpty(content)){
				JSONObject jsonObject = new JSONObject(content);

				adData = new AdSyncData();
				adData.setAdSyncId(jsonObject.optString("ad_sync_id",""));
			}		
		}catch (JSONException e) {
			adData = null;
			LogFactory.get().e(AdSyncParser.class, "Parser error ", e);
		}

		System.gc();
		AdSyncData.log("parser :" + adData);
		return adData;
	}

	public AdSyncData parseAsXmlDocument(String content) {
		AdSyncData adData = null;

		try{
			if(!TextUtils.isEmpty(content)){
				adData = new AdSyncData();
	
				// getBytes encodes with the platform default charset.
				ByteArrayInputStream inputStream = new ByteArrayInputStream(content.getBytes());
	
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance(); 
				try {
					// Rejects DOCTYPE declarations on parsers that support this feature; other
					// parsers skip the setting.
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException ignored) {
					// feature not supported by this parser
				}
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder(); 
				Document document = db.parse(inputStream);
	
				Element rootElement = document.getDocumentElement();
	
				// Searches all descendants, not only direct children. With no "item" element, the
				// result is a non-null AdSyncData whose id was never set.
				NodeList nodeItems = rootElement.getElementsByTagName("item");
	
				if(nodeItems.getLength()>0) {
					Element rootNodeElementItem = (Element) nodeItems.item(0);
					Element elementTitle = (Element) rootNodeElementItem.getElementsByTagName("title").item(0);
	
					if(elementTitle != null && elementTitle.getFirstChild() != null){
						adData.setAdSyncId(elementTitle.getFirstChild().getNodeValue());
					}else{
						adData.setAdSyncId("");
					}
				}
			}	
		}catch (Exception e) {
			adData = null;
			LogFactory.get().e(AdSyncParser.class, "Parser error ", e);
		}

		System.gc();
		return adData;
	}

}
