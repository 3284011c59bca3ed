package sr.pago.sdk.object;

import android.content.Context;

/**
 * One card operation: the card being read with the amount and reference it is charged for.
 */
public class Operation {

  /**
   * Created once per operation and never replaced, so drivers fill the same Card through getCard.
   */
  private final Card card = new Card();
  private String amount;
  private String reference;

  public Operation(Context context) {
  }

  public Card getCard() {
    return card;
  }

  public void setAmount(String amount) {
    this.amount = amount;
  }

  public void setReference(String reference) {
    this.reference = reference;
  }
}
