package com.zalvotor.stubs;

import com.zalvotor.configuration.PropertiesLoader;

import java.net.InetSocketAddress;
import java.util.Properties;

/**
 * Starts the identity (UDP 3618), parameter (4518) and organization (7218) stand-ins in one
 * process, on the hosts application.properties names. The organization stand-in shares the
 * parameter service's host, and that host is what "org.service.current" names.
 */
public class ServiceStubs {

    /** The private half of sec.enc.rsa.pub.key, held by the services only. */
    static final String PRIVATE_KEY = "MIIEvgIBADANBgkqhkiG9w0BAQEFAASCBKgwggSkAgEAAoIBAQCs+IzBI/eNYXHYhHSRxVGDxfzClJqCFYS5sFiuxYxxG5UoI+sXXxb/yWhUBq+lwSZoSYAfsBaNQJkL9GKweYBxlz17v2RXE9yMMM332/feNK3Si3ivgYiX5wfTtUzvsnl/S4Byjbu3f+Jw08Nm/Erh8We9+mNRTLshanvzH0A43byKUJYs6lyetCTSwYeqwurKhx/xOLhaUNv3iRqecCXEB9CIJXDhCRszsiStfxTVzeS37JiymhsxEa5T6E1SgW4GeJyiuw+L3QBCxCeEDvYq26urJWnPksvcOtq+ij1GqTPjWGqZdHoAJOSwspCaZBW7KUPM8PgZXXCCPONtXWgvAgMBAAECggEAOPRYiIo6y6tf7L7kkVErH5w0N6/t1lKWkvwNn3K95UqDSSXWlaoCbTQY7b4L3STl7CXzkbuOGXHBU03jpx9C22RE4vfo5sFL+D9juq8MBXdMGw1Arm2VGAuDKMNEc5LNbcxjHZUsz+XEnokkCMefMpmmIsiNJmqBHaYt7SaHo5FZGWVxZ53zRd2bqe7WNxnnGP00wQijTW/OUpaeWcCpqUlzFUrargCGFMLpIuNHReabN0uEYanFyZ4+sRRx8tZwi+dzl0maE4LlWzLKxin4TokExigiBfkEBp80to0NqQch+LWK5kdsKJPEwCrWnr7DYolE+/NHwyuLY+fH7eVPIQKBgQDVZZYKhWNrVRxrQ3xh05/YcST79ufD97+0OzLXMeZo1SKouizAygjwdA+bmDkQoYU8MUqv3k/3wR8WBGvj7imuFxmUgFdLUoOxi8fOkOHe4ToqYnGTYn8XwDQun3Pjog+MPoxWgk593GuywL0JsvvRXT+SVXnLYaEG4tSesG4/IQKBgQDPgNnm7zSsVFMDazxkHdPvulrRb/bHdWL1CjmUP7aO0OFRvmVaseggGp5/T270QI080OMHqk9meh6vvH0R200rUl/1CCn9JFJjDY+axdyx7FdpCKGE0YiID2OcI4bhkcy1L/aSI1oI+bYJHHfqvKjy+fbd8d2v7iR7I6AlTftNTwKBgDCYLY6/yWALxaj3eT+dvWzAdzeZhjWuGU2lnXI7vshooLfjjYVpfJelFljMVVJgNcL7RpK+AV/d7oJJB3ikJ4GpaP3ULAzPAYZQ2nNDsuvaRjCYslxptZ9m+XsUfIN9yCSbqcGZct5eb3gJRAMNayLGJU/hfxa9aLn0tY5dhv2BAoGBALaTaScI0g/PIjuf30M3+4KzNbWSDlDxuGBi3sbSSI7gu2BxZjymzNdylILwIXBIW/1mzluwPqysRtPZxTIxA3VaxZOT214g11zQUcqczdK/YSnJrlRvCPKul7aKi+NtpfDGgu2SrWW4UbMymVCxLvabedtPNP/XScIPVpl8Q+GBAoGBAJ3dzW7EG5H+h6rsbGttO3xFdkhIEdHp7YX7ELUgJS51W6r/Th/k/cP6lUyknNtmREq4Db24zKITxjBgI2d9/BOZc4dJiacEC0fPjLEL1ouwEFoT2BwjwI0va374S/YJJqep0e2aF98ExNie2T6SofFRFZ5yat7SJ0AqrF20xSlA";

    private final IdentityService identity;
    private final StubServer[] servers;

    public ServiceStubs(Properties config) throws Exception {
        Tokens tokens = new Tokens();
        tokens.accept(config.getProperty("guest.token"), Long.parseLong(config.getProperty("guest.user.id")));
        int keyId = Integer.parseInt(config.getProperty("sec.enc.rsa.pub.key.id"));
        String parameterHost = config.getProperty("parameter.service.host");
        identity = new IdentityService(tokens);
        ParameterService parameters = new ParameterService(parameterHost);
        servers = new StubServer[]{
                new StubServer(new InetSocketAddress(config.getProperty("idm.service.host"), 3618), identity, tokens, PRIVATE_KEY, keyId),
                new StubServer(new InetSocketAddress(parameterHost, 4518), parameters, tokens, PRIVATE_KEY, keyId),
                new StubServer(new InetSocketAddress(parameterHost, 7218), new OrganizationService(parameters), tokens, PRIVATE_KEY, keyId)
        };
    }

    public IdentityService identity() {
        return identity;
    }

    public void stop() throws Exception {
        for (StubServer server : servers) {
            server.stop();
        }
    }

    public static void main(String[] args) throws Exception {
        new ServiceStubs(PropertiesLoader.load());
        System.out.println("Stand-in services listening on UDP 3618, 4518 and 7218. Ctrl+C stops them.");
        Thread.currentThread().join();
    }
}
