package hk.obvotix.fullmark;

public class PropDetail_hms extends ABActivity {
}
