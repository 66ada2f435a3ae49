package go.hcaptcha.gojni;

public final class R {
}
