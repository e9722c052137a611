package com.seldevia.bps.schema;

import com.seldevia.bps.functions.Type;
import com.seldevia.bps.utils.StringUtils;

/**
 * The schema of a message part, as a service definition configures it: the schema object (by id
 * or path), its element, its type, an optional translator module, and the mapper node the schema
 * applies to. Instances are built with a Builder and do not change.
 */
public class SchemaConfig {
	private String objectID;

	private String schemaObjectPath;

	private String schemaElementName;

	private SchemaType type;

	private String translator;

	private String targetNodePath;

	private String targetNodePathLocation;

	private SchemaConfig(Builder builder) {
		this.objectID = builder.objectID;
		this.schemaObjectPath = builder.schemaObjectPath;
		this.schemaElementName = builder.schemaElementName;
		this.type = builder.type;
		this.translator = builder.translator;
		this.targetNodePath = builder.targetNodePath;
		this.targetNodePathLocation = builder.targetNodePathLocation;
	}

	public String getObjectID() {
		return objectID;
	}

	/**
	 * The object id is an object id parameter.
	 */
	public String getObjectIDType() {
		return Type.getTypeString(3);
	}

	public String getSchemaObjectPath() {
		return schemaObjectPath;
	}

	public String getSchemaElementName() {
		return schemaElementName;
	}

	public SchemaType getType() {
		return type;
	}

	public String getTranslator() {
		return translator;
	}

	/**
	 * The translator is a module name parameter.
	 */
	public String getTranslatorType() {
		return Type.getTypeString(-6);
	}

	public String getTargetNodePath() {
		return targetNodePath;
	}

	/**
	 * ServiceDefinitionDAO.PROCESS_DATA or SERVICE_DATA.
	 */
	public String getTargetNodePathLocation() {
		return targetNodePathLocation;
	}

	public String toString() {
		return "SchemaConfig [ObjectID=" + objectID + ", SchemaObjectPath=" + schemaObjectPath + ", SchemaElementName=" + schemaElementName + ", SchemaType=" + type
				+ ", Translator=" + translator + ", TargetNodePath=" + targetNodePath + ", TargetNodePathLocation=" + targetNodePathLocation + "]"
				+ System.getProperty("line.separator");
	}

	public static class Builder {
		private String objectID;

		private String schemaObjectPath;

		private String schemaElementName;

		private SchemaType type;

		private String translator;

		private String targetNodePath;

		private String targetNodePathLocation;

		public Builder setSchemaInfo(String objectID, String schemaObjectPath, String schemaElementName) {
			this.objectID = objectID;
			this.schemaObjectPath = schemaObjectPath;
			this.schemaElementName = schemaElementName;
			return this;
		}

		/**
		 * The name of a SchemaType, as getType().toString() writes it; empty means no type.
		 */
		public Builder setType(String type) {
			this.type = StringUtils.isEmpty(type) ? null : SchemaType.valueOf(type);
			return this;
		}

		public Builder setTranslator(String translator) {
			this.translator = translator;
			return this;
		}

		public Builder setNodePath(String targetNodePath) {
			this.targetNodePath = targetNodePath;
			return this;
		}

		public Builder setNodePathLocation(String targetNodePathLocation) {
			this.targetNodePathLocation = targetNodePathLocation;
			return this;
		}

		public SchemaConfig build() {
			return new SchemaConfig(this);
		}
	}
}
