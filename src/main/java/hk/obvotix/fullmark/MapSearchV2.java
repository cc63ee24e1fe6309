package hk.obvotix.fullmark;

import androidx.fragment.app.Fragment;

public class MapSearchV2 extends Fragment {
}
