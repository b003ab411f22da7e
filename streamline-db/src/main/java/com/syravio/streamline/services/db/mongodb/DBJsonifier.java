package com.syravio.streamline.services.db.mongodb;

import org.bson.types.ObjectId;
import org.svenson.JSONifier;

/**
 * This jsonifier serializes values, such as the ObjectId, as quoted strings
 */
public class DBJsonifier implements JSONifier {
	
	/**
	 * Any non-null value becomes its toString text inside double quotes; null input gives null.
	 */
	public String toJSON(Object o) {
		if (o!=null)
			if (o instanceof ObjectId)
				return "\""+((ObjectId) o).toString()+"\"";
			else
				return "\""+o.toString()+"\"";
		return null;
	}

}
