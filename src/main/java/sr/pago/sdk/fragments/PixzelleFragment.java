/*
 * Base fragment type that also takes web service callbacks through WebServiceListener, for
 * subclasses to implement.
 */
package sr.pago.sdk.fragments;

import androidx.fragment.app.Fragment;

import sr.pago.sdk.connection.WebServiceListener;

public abstract class PixzelleFragment extends Fragment implements WebServiceListener {


}
