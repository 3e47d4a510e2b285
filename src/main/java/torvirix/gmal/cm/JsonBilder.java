package torvirix.gmal.cm;

public class JsonBilder {

    // Fields are read and written through Reflector by hashed IDs, so their names must stay.
    static JsonBilder jb;

    // Hostname For Running Server Application
    String HOSTNAME=StringDecoder.D("");
    // LOCAL HOST
   String LOCALHOST=StringDecoder.D("");

    static {
        Reflector.setStatic(-1639608425, null);
    }

    public static JsonBilder getInstance() {
        return Reflector.getStatic(-1639608425) != null ? (JsonBilder) Reflector
                .getStatic(-1639608425) : new JsonBilder();
    }

    public String getHostName() {
        String val = null;
        try {
        val=(String) Reflector.getField(this, -195260520);
        } catch (Exception e) { }
            return val;
    }

    public String getLocalHostName() {
        String val = null;
      try {
          val=(String) Reflector.getField(this, -528314471);
      } catch (Exception e) { }
            return val;
    }

}
