package hk.obvotix.fullmark;

import androidx.fragment.app.Fragment;

public class MapSearchV2_hms extends Fragment {
}
