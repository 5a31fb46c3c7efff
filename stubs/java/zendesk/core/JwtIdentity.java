package zendesk.core;

/** Stand-in for the Zendesk SDK's JwtIdentity (see Zendesk): the user's token. */
public class JwtIdentity {

    public JwtIdentity(String token) {
    }
}
