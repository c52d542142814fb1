/*
 * Stand-in for the LDA data server ftp.lda.example (lda/LDAsourcesCollection, lda/LDAsource): an
 * Apache MINA FtpServer that serves the GeoTIFF tree stubs/lda-ftp/tree to the user
 * LDA_FTP_USERNAME, password LDA_FTP_PASSWORD, read-only.
 */
package ldaftp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

public final class LdaFtpServer {

    /**
     * Serves root on host:port. Each file's time is set to the date its name starts with
     * (yyyyMMddHHmmss or yyyyMMdd), as when the data server publishes it.
     */
    public static FtpServer start(File root, String host, int port) throws Exception {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root.toPath())) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path f : files) {
            String name = f.getFileName().toString();
            String stamp = name.matches("\\d{14}.*") ? "yyyyMMddHHmmss" : "yyyyMMdd";
            if (name.matches("\\d{8}.*"))
                Files.setLastModifiedTime(f, FileTime.fromMillis(new SimpleDateFormat(stamp).parse(name.substring(0, stamp.length())).getTime()));
        }
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(host);
        listener.setPort(port);
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        factory.setUserManager(users.createUserManager());
        BaseUser user = new BaseUser();
        user.setName("LDA_FTP_USERNAME");
        user.setPassword("LDA_FTP_PASSWORD");
        user.setHomeDirectory(root.getAbsolutePath());
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    /** Arguments: [tree folder] [port]; defaults stubs/lda-ftp/tree and 21, on 127.0.0.1. */
    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "stubs/lda-ftp/tree"), "127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 21);
        System.out.println("LDA FTP stand-in on 127.0.0.1");
    }
}
