/*
 * Base for memo detail screens; it turns on the options menu and makes each subclass build a share
 * intent.
 */
package org.raltazo.tasks.fragment;

import android.content.Intent;
import android.os.Bundle;

public abstract class DetailsFragment extends BaseMemoFragment{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public abstract Intent createShareIntent();
}
