/*
 * Shows one text passed in the "MESSAGE" argument: onCreateView keeps the TextView, and onStart
 * fills it from the arguments each time the fragment starts.
 */
package de.dorvaza.quickandeasy;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class TextViewFragment extends Fragment
{
  private TextView textView;

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View result = inflater.inflate(R.layout.text_view, container, false);

    textView = (TextView)result.findViewById(R.id.text_view_content);

    return result;
  }

  @Override
  public final void onStart()
  {
    super.onStart();
    Bundle args = getArguments();
    // Without arguments the text view keeps whatever it already shows.
    if (args != null) {
      String message = args.getString("MESSAGE");
      textView.setText(message);
    }
  }
}
