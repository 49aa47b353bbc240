/*
 * Describes one validation: what triggers it, what it checks and where. For image triggers and
 * image checks it also holds decoded images. toJSON and fromJSON carry the text fields, with
 * fromJSON rebuilding the images from the Base64 in match and target. matchId turns the trigger
 * into an int key.
 */
package com.peldaria.ds.client.validations;

import com.peldaria.ds.client.smarttags.TriggerType;
import com.peldaria.ds.client.smarttags.ValidationType;
import com.peldaria.enterprise.util.Pair;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public class Validation {
	public String name;
	public boolean disabled;
	public ValidationType validationType;
	public TriggerType triggerType;
	public String passType;
	public String match;
	public String target;
	public String locator;
	public BufferedImage imageMatch;
	public BufferedImage imageTarget;

	/**
	 * Gives 0 for disabled or manual validations and 1 for always; otherwise the sum of the enum's
	 * and the match text's hash codes, and the enum hash is identity-based, so it can differ
	 * between runs.
	 */
	public int matchId() {
		if (disabled || triggerType == TriggerType.manual)
			return 0;
		if (triggerType == TriggerType.always)
			return 1;
		return triggerType.hashCode() + match.hashCode();
	}

	public JSONObject toJSON() throws Exception {
		JSONObject jsonValidation = new JSONObject();
		jsonValidation.put("name", this.name);
		jsonValidation.put("disabled", this.disabled);
		jsonValidation.put("validationType", this.validationType.toString());
		jsonValidation.put("triggerType", this.triggerType.toString());
		jsonValidation.put("passType", this.passType);
		jsonValidation.put("match", this.match);
		jsonValidation.put("target", this.target);
		jsonValidation.put("locator", this.locator);
		return jsonValidation;
	}
	public static Validation fromJSON(JSONObject obj) throws Exception {
		Validation validation = new Validation();
		validation.name = obj.getString("name");
		validation.disabled = obj.getBoolean("disabled");
		validation.validationType = ValidationType.valueOf(obj.getString("validationType"));
		validation.triggerType = TriggerType.valueOf(obj.getString("triggerType"));
		validation.passType = obj.getString("passType");
		// manual and always carry no match text, as CSVExtractor leaves it null, so the key is not
		// read for them.
		if (validation.triggerType != TriggerType.manual && validation.triggerType != TriggerType.always)
			validation.match = obj.getString("match");
		validation.target = obj.getString("target");
		// Images are decoded only here; toJSON writes match and target as text and never the
		// BufferedImage fields.
		if (validation.triggerType == TriggerType.image)
			validation.imageMatch = ImageIO.read(new ByteArrayInputStream(Base64.decodeBase64(validation.match)));
		if (validation.validationType == ValidationType.image)
			validation.imageTarget = ImageIO.read(new ByteArrayInputStream(Base64.decodeBase64(validation.target)));
		else if (validation.validationType == ValidationType.elementText)
			validation.locator = obj.getString("locator");
		return validation;
	}
	/**
	 * Uses the first ImageIO reader found for the bytes only to name the format, then decodes the
	 * same stream with ImageIO.read; throws RuntimeException when no reader recognizes the data.
	 */
	public Pair<String, BufferedImage> getFormatImage(byte[] imageData) throws Exception {
		ImageInputStream iis = ImageIO.createImageInputStream( new ByteArrayInputStream(imageData) );
		Iterator<ImageReader> iter = ImageIO.getImageReaders( iis );
		if ( !iter.hasNext() ) {
			iis.close();
			throw new RuntimeException("No readers found!");
		}

		ImageReader reader = iter.next();
		return new Pair<String, BufferedImage>(reader.getFormatName(), ImageIO.read(iis));
	}
}
