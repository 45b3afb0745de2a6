// Starts the stand-ins on 127.0.0.1: the POS back-end (PosBackend), the ViaCEP service (CepService)
// and the redirect service (RedirectService). Ports and seed file: -Dpos.port (8082), -Dcep.port
// (8083), -Dredirect.port (8084), -Dpos.seed (stubs/pos-seed.json); the first two and the seed file
// also as arguments: [posPort [cepPort [seedFile]]].
package stubs;

public class Main {
    public static void main(String[] args) throws Exception {
        String pos = args.length > 0 ? args[0] : System.getProperty("pos.port", "8082");
        String cep = args.length > 1 ? args[1] : System.getProperty("cep.port", "8083");
        String seed = args.length > 2 ? args[2] : System.getProperty("pos.seed", "stubs/pos-seed.json");
        System.out.println("POS back-end stand-in on http://127.0.0.1:" + new PosBackend(seed).start(Integer.parseInt(pos)));
        System.out.println("ViaCEP stand-in (proxy) on 127.0.0.1:" + new CepService(seed).start(Integer.parseInt(cep)));
        System.out.println("Redirect service stand-in (https proxy) on 127.0.0.1:"
                + new RedirectService(seed).start(Integer.getInteger("redirect.port", 8084)));
        Thread.currentThread().join();
    }
}
