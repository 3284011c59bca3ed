package sr.pago.sdk.model;

import java.util.List;

/**
 * Parsed items of a web service response.
 */
public class SPResponse {

  /**
   * Null until setItems is called. Elements are untyped, so readers cast each one.
   */
  private List<Object> items;

  public List<Object> getItems() {
    return items;
  }

  public void setItems(List<Object> items) {
    this.items = items;
  }
}
