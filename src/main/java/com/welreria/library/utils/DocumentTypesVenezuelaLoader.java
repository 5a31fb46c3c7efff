/*
 * Loads document types from an XML resource into a static list on first request and finds them by
 * code. getDocumentTypes triggers the parse through fillBanks while the list is empty,
 * getDocumentType scans the result, and clearDocumentTypes forces a reload on the next access.
 * Each document_type_venezuela element supplies id and code as attributes and its display name as
 * text.
 */
package com.welreria.library.utils;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.welreria.library.R;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DocumentTypesVenezuelaLoader {
  /**
   * Process-wide cache, where an empty list means not loaded, so a resource with no matching
   * elements is parsed on every call.
   */
  private static ArrayList<DocumentTypeVenezuela> documentTypes = new ArrayList<DocumentTypeVenezuela>();

  public static ArrayList<DocumentTypeVenezuela> getDocumentTypes(Resources res) {
    if (documentTypes.size() == 0) {
      fillBanks(res);
    }
    return documentTypes;
  }

  public static void clearDocumentTypes() {
    documentTypes = new ArrayList<DocumentTypeVenezuela>();
  }

  /**
   * Case-sensitive match on code returning the first match, or null when none matches.
   */
  public static DocumentTypeVenezuela getDocumentType(final String type, Resources res) {
    ArrayList<DocumentTypeVenezuela> documentTypes = getDocumentTypes(res);
    if (documentTypes != null) {
      for (DocumentTypeVenezuela b : documentTypes) {
        if (b.code.equals(type)) {
          return b;
        }
      }
    }
    return null;
  }

  /**
   * Appends document_type_venezuela entries to the static list, so it relies on being called only
   * while that list is empty.
   */
  private static void fillBanks(Resources res) {
    boolean isDocumentType = false;
    int id = 0;
    String code = null;
    String name = null;
    XmlResourceParser xpp = res.getXml(R.xml.document_types);
    try {
      xpp.next();
      int eventType = xpp.getEventType();
      while (eventType != XmlPullParser.END_DOCUMENT) {
        if (eventType == XmlPullParser.START_TAG) {
          isDocumentType = (xpp.getName().compareTo("document_type_venezuela") == 0);
          // A missing id reads as 0 here, not the -1 the country and currency loaders use.
          id = xpp.getAttributeIntValue(null, "id", 0);
          code = xpp.getAttributeValue(null, "code");
        } else if (eventType == XmlPullParser.END_TAG) {
          if (isDocumentType) {
            documentTypes.add(new DocumentTypeVenezuela(id, code, name));
          }
          // Clearing the flag on every end tag means only the end tag right after a matching start
          // tag adds an entry.
          isDocumentType = false;
        } else if (eventType == XmlPullParser.TEXT) {
          name = xpp.getText();
        }
        eventType = xpp.next();
      }
    } catch (XmlPullParserException e) {
      // Parse errors are only logged, and entries read before the error stay cached.
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      xpp.close();
    }
  }

  public static class DocumentTypeVenezuela {
    private int id;
    private String code;
    private String documentType;

    public DocumentTypeVenezuela(int id, String code, String documentType) {
      this.id = id;
      this.code = code;
      this.documentType = documentType;
    }

    public int getId() {
      return id;
    }

    public String getCode() {
      return code;
    }

    public String getDocumentType() {
      return documentType;
    }

    @Override
    public String toString() {
      // Renders only the display name; a null name is written as the text null.
      StringBuffer buff = new StringBuffer();
      buff.append(documentType);
      return buff.toString();
    }
  }
}
