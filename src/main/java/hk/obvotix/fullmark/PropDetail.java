package hk.obvotix.fullmark;

public class PropDetail extends ABActivity {
}
