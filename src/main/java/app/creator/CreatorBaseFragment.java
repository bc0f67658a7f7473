/*
 * Empty Fragment subclass that CreatingAudioFragment extends.
 */
package app.creator;

import androidx.fragment.app.Fragment;

public class CreatorBaseFragment extends Fragment {
}
