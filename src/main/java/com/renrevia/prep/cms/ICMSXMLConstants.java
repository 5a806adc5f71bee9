/*
 * Declares the string keys for CMS metadata and the tag and attribute names of cmsxml input,
 * extending the general IQ-XML constants. Most keys are CMS- followed by a name, many also have a
 * reference form ending in _REF, and most have a prefix form that appends a dot to the key. A few
 * entries break the pattern and are plain values or names with neither prefix nor dotted form.
 */
package com.renrevia.prep.cms;

import com.renrevia.prep.IIQXMLConstants;

public interface ICMSXMLConstants extends IIQXMLConstants {
   // IQ-XML constants for tag and parameter names
   
   // CMS Specific
   
   public static final String CMS_PREFIX = "CMS-"; //$NON-NLS-1$
   /**
    * REFERENCE_SUFFIX marks the reference form of a key, so CMS_CHANNEL is CMS-CHANNEL and
    * CMS_CHANNEL_REF is CMS-CHANNEL_REF.
    */
   public static final String REFERENCE_SUFFIX = "_REF"; //$NON-NLS-1$
   
   // Channel Classification Scheme Constants
   public static final String CMS_CHANNEL = CMS_PREFIX + "CHANNEL"; //$NON-NLS-1$
   /**
    * Prefix forms append a dot to their base key, giving CMS-CHANNEL. here and CMS-CHANNEL_REF.
    * for the reference key.
    */
   public static final String CMS_CHANNEL_PREFIX = CMS_CHANNEL + ".";
   public static final String CMS_CHANNEL_REF = CMS_CHANNEL + REFERENCE_SUFFIX; //$NON-NLS-1$ //$NON-NLS-2$
   public static final String CMS_CHANNEL_REF_PREFIX = CMS_CHANNEL_REF + ".";
   
   public static final String CMS_GUID = CMS_PREFIX + "GUID"; //$NON-NLS-1$ //$NON-NLS-2$
   public static final String CMS_GUID_PREFIX = CMS_GUID + ".";
   
   public static final String CMS_VIEW = CMS_PREFIX + "VIEW"; //$NON-NLS-1$ //$NON-NLS-2$
   public static final String CMS_VIEW_PREFIX = CMS_VIEW + ".";
   public static final String CMS_VIEW_REF = CMS_VIEW + REFERENCE_SUFFIX; //$NON-NLS-1$ //$NON-NLS-2$
   public static final String CMS_VIEW_REF_PREFIX = CMS_VIEW_REF + ".";
   
   
   // Category Constants
   public static final String CMS_CATEGORY = CMS_PREFIX + "CATEGORY";
   public static final String CMS_CATEGORY_PREFIX = CMS_CATEGORY + ".";
   public static final String CMS_CATEGORY_REF = CMS_CATEGORY + REFERENCE_SUFFIX;
   public static final String CMS_CATEGORY_REF_PREFIX = CMS_CATEGORY_REF + ".";
   
   // Attribute Constants
   public static final String CMS_ATTRIBUTE = CMS_PREFIX + "ATTRIBUTES"; //$NON-NLS-1$
   public static final String CMS_ATTRIBUTE_PREFIX = CMS_ATTRIBUTE + ".";
   public static final String CMS_ATTRIBUTE_REF = CMS_ATTRIBUTE + REFERENCE_SUFFIX; //$NON-NLS-1$
   public static final String CMS_ATTRIBUTE_REF_PREFIX = CMS_ATTRIBUTE_REF + ".";
   
   
   // Author, Owner and Modifier Constants
   public static final String CMS_AUTHOR = CMS_PREFIX + "AUTHOR"; //$NON-NLS-1$ //$NON-NLS-2$
   public static final String CMS_AUTHOR_PREFIX = CMS_AUTHOR + ".";
   public static final String CMS_OWNER = CMS_PREFIX + "OWNER"; //$NON-NLS-1$ //$NON-NLS-2$
   public static final String CMS_OWNER_PREFIX = CMS_OWNER + ".";
   public static final String CMS_MODIFIER = CMS_PREFIX + "MODIFIER"; //$NON-NLS-1$ //$NON-NLS-2$
   public static final String CMS_MODIFIER_PREFIX = CMS_MODIFIER + ".";
   
   
   // Attachment Constants
   public static final String CMS_ATTACHMENT = CMS_PREFIX + "ATTACHMENTS"; //$NON-NLS-1$ //$NON-NLS-2$
   public static final String CMS_ATTACHMENT_PREFIX = CMS_ATTACHMENT + ".";
   
   /**
    * CMS-OWNER_DOCUMENT begins with the text of CMS_OWNER but not with its dotted prefix, so
    * CMS-OWNER. and CMS-OWNER_DOCUMENT. remain distinct prefixes.
    */
   public static final String CMS_OWNER_DOCUMENT = CMS_PREFIX + "OWNER_DOCUMENT"; //$NON-NLS-1$ //$NON-NLS-2$
   public static final String CMS_OWNER_DOCUMENT_PREFIX = CMS_OWNER_DOCUMENT + ".";  
   
   // Misc Constants
   
   public static final String CMS_SOURCE_TYPE = CMS_PREFIX + "SOURCE-TYPE"; //$NON-NLS-1$ //$NON-NLS-2$
   public static final String CMS_SOURCE_TYPE_PREFIX = CMS_SOURCE_TYPE + ".";
   
   /**
    * Unlike the other keys, CMS_SECURITY uses an underscore, lacks the CMS- prefix, and has no
    * dotted form.
    */
   public static final String CMS_SECURITY = "CMS_SECURITY"; //$NON-NLS-1$
   
   public static final String CMS_DOCUMENT_STATUS = CMS_PREFIX + "STATUS"; //$NON-NLS-1$ //$NON-NLS-2$
   public static final String CMS_DOCUMENT_STATUS_PREFIX = CMS_DOCUMENT_STATUS + ".";
   /**
    * Published and Draft are plain status values rather than keys, so they carry no prefix.
    */
   public static final String CMS_DOCUMENT_STATUS_PUBLISHED = "Published"; //$NON-NLS-1$
   public static final String CMS_DOCUMENT_STATUS_DRAFT = "Draft"; //$NON-NLS-1$
   
   public static final String CMS_EXTERNAL_DOCUMENT_ID = CMS_PREFIX + "EXT_DOC_ID"; //$NON-NLS-1$ //$NON-NLS-2$
   public static final String CMS_EXTERNAL_DOCUMENT_ID_PREFIX = CMS_EXTERNAL_DOCUMENT_ID + ".";
   
   /**
    * Group keys exist only in reference form, giving CMS-USERGROUP_REF and CMS-EDITORGROUP_REF
    * with no plain key declared.
    */
   public static final String CMS_USER_GROUP_REF = CMS_PREFIX + "USERGROUP" + REFERENCE_SUFFIX; //$NON-NLS-1$ //$NON-NLS-2$
   public static final String CMS_USER_GROUP_REF_PREFIX = CMS_USER_GROUP_REF + ".";
   public static final String CMS_EDITOR_GROUP_REF = CMS_PREFIX + "EDITORGROUP" + REFERENCE_SUFFIX; //$NON-NLS-1$ //$NON-NLS-2$
   public static final String CMS_EDITOR_GROUP_REF_PREFIX = CMS_EDITOR_GROUP_REF + "."; 
   
   /**
    * cmsxml is the root tag name of CMS input; CMSConverter replaces whatever root it parses with
    * iqxml.
    */
   public static final String CMS_ROOT_TAG = "cmsxml"; //$NON-NLS-1$
   
   // CMS_RICH_TEXT_TAG names the rich text elements inside a cmsxml document
   public static final String CMS_RICH_TEXT_TAG = "richtext"; //$NON-NLS-1$
   
   // CMS_RICH_TEXT_TYPE_ATTR is an attribute for the the rich text tag
   public static final String CMS_RICH_TEXT_TYPE_ATTR = "type"; //$NON-NLS-1$
   
   
   
   
   // Community Constants
   
   public static final String CMS_FORUM = CMS_PREFIX + "FORUM"; //$NON-NLS-1$ //$NON-NLS-2$
   public static final String CMS_FORUM_PREFIX = CMS_FORUM + ".";
   
   /**
    * CMS_FORUM_REF repeats the FORUM literal instead of building on CMS_FORUM, yet still yields
    * CMS-FORUM_REF like the other reference keys.
    */
   public static final String CMS_FORUM_REF = CMS_PREFIX + "FORUM" + REFERENCE_SUFFIX; //$NON-NLS-1$ //$NON-NLS-2$
   public static final String CMS_FORUM_REF_PREFIX = CMS_FORUM_REF + ".";
   
   public static final String CMS_FORUM_STRUCTURE = CMS_PREFIX + "FORUM_STRUCTURE"; //$NON-NLS-1$ //$NON-NLS-2$
   public static final String CMS_FORUM_STRUCTURE_PREFIX = CMS_FORUM_STRUCTURE + ".";  
   
   public static final String CMS_TOPIC_ID = CMS_PREFIX + "TOPIC_ID"; //$NON-NLS-1$ //$NON-NLS-2$
   public static final String CMS_TOPIC_ID_PREFIX = CMS_TOPIC_ID + ".";
   

}
