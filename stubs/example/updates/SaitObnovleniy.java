/*
 * Serves files from a folder as updates.example over TLS on a loopback port, acting as an HTTPS
 * proxy. Each connection must begin with CONNECT; the stub then does the TLS handshake itself with
 * a certificate made by keytool and reads one request line. It records the path and answers 200
 * with the file, 301 for a directory whose path lacks a trailing slash, or 404, and then closes
 * the connection. настроитьКлиента routes this JVM's HTTPS traffic through it.
 */
package example.updates;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Заглушка вместо сайта обновлений updates.example, которого здесь нет.
 *
 * Слушает только петлевой адрес и работает как https-прокси: отвечает на CONNECT, затем
 * сама говорит по TLS от имени updates.example и отдаёт файлы из данной ей папки
 * (путь запроса — путь файла в папке; нет файла — 404; папка без «/» на конце — 301).
 * Сертификат создаёт keytool из JDK при запуске. Приложение попадает сюда через
 * стандартные настройки JVM (https.proxyHost/https.proxyPort) и доверяет заглушке через
 * SSL-фабрику по умолчанию — см. настроитьКлиента; сам Obnovleniya не меняется.
 */
public class SaitObnovleniy implements Closeable {

    public static final String ДОМЕН = "updates.example";
    private static final char[] ПАРОЛЬ = "zaglushka".toCharArray();

    private final Path папка;
    private final SSLContext tls;
    private final ServerSocket приём;
    /** Пути всех запросов, что дошли до сайта, по порядку. */
    public final List<String> запросы = new CopyOnWriteArrayList<>();

    public SaitObnovleniy(Path папка) throws Exception {
        this.папка = папка;
        this.tls = создатьTls();
        this.приём = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread поток = new Thread(this::принимать, ДОМЕН);
        поток.setDaemon(true);
        поток.start();
    }

    /** Направляет https-запросы этой JVM через заглушку и доверяет её сертификату. */
    public void настроитьКлиента() {
        System.setProperty("https.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("https.proxyPort", String.valueOf(приём.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    private static SSLContext создатьTls() throws Exception {
        Path хранилище = Files.createTempDirectory("updates-example").resolve("tls.p12");
        Process keytool = new ProcessBuilder(
                Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", ДОМЕН, "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=" + ДОМЕН, "-ext", "SAN=dns:" + ДОМЕН, "-validity", "2",
                "-storetype", "PKCS12", "-keystore", хранилище.toString(),
                "-storepass", new String(ПАРОЛЬ))
                .redirectErrorStream(true).start();
        String вывод = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) throw new IOException("keytool: " + вывод);

        KeyStore ключи = KeyStore.getInstance("PKCS12");
        try (InputStream в = Files.newInputStream(хранилище)) {
            ключи.load(в, ПАРОЛЬ);
        }
        KeyManagerFactory км = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        км.init(ключи, ПАРОЛЬ);
        TrustManagerFactory дм = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        дм.init(ключи);
        SSLContext контекст = SSLContext.getInstance("TLS");
        контекст.init(км.getKeyManagers(), дм.getTrustManagers(), null);
        return контекст;
    }

    private void принимать() {
        while (!приём.isClosed()) {
            try {
                Socket клиент = приём.accept();
                new Thread(() -> обслужить(клиент), ДОМЕН).start();
            } catch (IOException закрыт) {
                return;
            }
        }
    }

    private void обслужить(Socket клиент) {
        try (клиент) {
            String[] connect = заголовок(клиент.getInputStream()).split(" ");
            if (!connect[0].equals("CONNECT")) return;
            клиент.getOutputStream().write(
                    "HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            try (SSLSocket tlsСокет = (SSLSocket) tls.getSocketFactory()
                    .createSocket(клиент, ДОМЕН, клиент.getPort(), true)) {
                tlsСокет.setUseClientMode(false);
                String путь = заголовок(tlsСокет.getInputStream()).split(" ")[1];
                запросы.add(путь);
                ответить(tlsСокет.getOutputStream(), путь);
            }
        } catch (IOException оборвал) {
            // клиент ушёл раньше, чем получил ответ целиком
        }
    }

    private void ответить(OutputStream выход, String путь) throws IOException {
        Path файл = папка.resolve(путь.substring(1));
        byte[] тело = new byte[0];
        String начало;
        if (Files.isDirectory(файл) && !путь.endsWith("/")) {
            начало = "HTTP/1.1 301 Moved Permanently\r\nLocation: " + путь + "/\r\n";
        } else if (Files.isRegularFile(файл)) {
            начало = "HTTP/1.1 200 OK\r\n";
            тело = Files.readAllBytes(файл);
        } else {
            начало = "HTTP/1.1 404 Not Found\r\n";
        }
        выход.write((начало + "Content-Length: " + тело.length + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        выход.write(тело);
        выход.flush();
    }

    /** Читает запрос до пустой строки и отдаёт его первую строку. */
    private static String заголовок(InputStream вход) throws IOException {
        StringBuilder строки = new StringBuilder();
        int б;
        while ((б = вход.read()) != -1) {
            строки.append((char) б);
            int n = строки.length();
            if (n >= 4 && "\r\n\r\n".contentEquals(строки.subSequence(n - 4, n))) break;
        }
        return строки.toString().split("\r\n")[0];
    }

    @Override
    public void close() throws IOException {
        приём.close();
    }
}
