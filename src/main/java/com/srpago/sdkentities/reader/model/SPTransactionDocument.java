package com.srpago.sdkentities.reader.model;

import java.io.Serializable;

/**
 * A document attached to a transaction, such as the signature image (type 5) in base64.
 */
public class SPTransactionDocument implements Serializable {

  /**
   * No serialVersionUID, so changing the fields stops earlier serialized instances from being read
   * back. type is a plain int code.
   */
  private int type;
  private String documentDescription;
  private String image;

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public String getDocumentDescription() {
    return documentDescription;
  }

  public void setDocumentDescription(String documentDescription) {
    this.documentDescription = documentDescription;
  }

  public String getImage() {
    return image;
  }

  public void setImage(String image) {
    this.image = image;
  }
}
