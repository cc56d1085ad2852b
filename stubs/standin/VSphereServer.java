// Stand-in for a vSphere endpoint (an ESXi host or a vCenter), a server that commands other machines and is not
// rebuilt here: a plain SOAP server over HTTPS that answers the calls yavijava makes for this plug-in, acting on
// hosts and virtual machines held in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * {@code VSphereServer <port> <username> <password> <host>[:<vm>=<state>[,<vm>=<state>...]] ...}, a state being
 * poweredOn, poweredOff, suspended or noTools (powered on, without VMware Tools running). Hosts start poweredOn.
 */
public final class VSphereServer {

    public static final String KEYSTORE = "stubs/vsphere.p12";
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
    private static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope"
            + " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>%s</soapenv:Body></soapenv:Envelope>";
    private static final String ROOT_FOLDER = "rootFolder";

    /** A host or a virtual machine of the inventory. */
    private static final class Machine {
        final String type;
        final String id;
        final String name;
        final List<Machine> vms = new ArrayList<>();
        String state;
        boolean tools = true;

        Machine(String type, String id, String name) {
            this.type = type;
            this.id = id;
            this.name = name;
        }
    }

    /** A vSphere fault, answered as a SOAP fault whose detail has the fault's type. */
    private static final class Fault extends Exception {
        final String type;

        Fault(String type, String message) {
            super(message);
            this.type = type;
        }
    }

    private final String username;
    private final String password;
    private final Map<String, Machine> inventory = new LinkedHashMap<>();
    private final List<HttpsServer> servers = new ArrayList<>();
    private int tasks;
    private int sessions;

    public VSphereServer(String username, String password, String... hosts) {
        this.username = username;
        this.password = password;
        for (String spec : hosts) {
            String[] parts = spec.split(":", 2);
            Machine host = add("HostSystem", "host-", parts[0], "poweredOn");
            for (String vmSpec : parts.length > 1 ? parts[1].split(",") : new String[0]) {
                String[] vm = vmSpec.split("=", 2);
                boolean noTools = "noTools".equals(vm[1]);
                Machine machine = add("VirtualMachine", "vm-", vm[0], noTools ? "poweredOn" : vm[1]);
                machine.tools = !noTools;
                host.vms.add(machine);
            }
        }
    }

    private Machine add(String type, String prefix, String name, String state) {
        Machine machine = new Machine(type, prefix + (inventory.size() + 1), name);
        machine.state = state;
        inventory.put(machine.id, machine);
        return machine;
    }

    /** Listens on the port (0 for any free one) of 127.0.0.1 and ::1; returns the port. */
    public int start(int port) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            store.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        for (String address : new String[] {"127.0.0.1", "::1"}) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(address), port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/sdk", this::handle);
            server.start();
            servers.add(server);
            port = server.getAddress().getPort();
        }
        return port;
    }

    public void stop() {
        servers.forEach(server -> server.stop(0));
    }

    /** The power state of the host or VM of that name, noTools VMs being poweredOn. */
    public synchronized String state(String name) {
        return inventory.values().stream().filter(machine -> machine.name.equals(name)).findFirst().get().state;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            Element envelope = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(exchange.getRequestBody()).getDocumentElement();
            // The first element below the envelope is the body, the second the call.
            Element call = (Element) envelope.getElementsByTagName("*").item(1);
            String name = call.getTagName();
            body = "<" + name + "Response xmlns=\"urn:vim25\">" + answer(name, call) + "</" + name + "Response>";
        } catch (Fault fault) {
            status = 500;
            body = "<soapenv:Fault><faultcode>ServerFaultCode</faultcode><faultstring>" + fault.getMessage()
                    + "</faultstring><detail><" + fault.type + "Fault xmlns=\"urn:vim25\" xsi:type=\"" + fault.type
                    + "\"/></detail></soapenv:Fault>";
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] bytes = String.format(ENVELOPE, body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String call, Element request) throws Fault {
        switch (call) {
        case "RetrieveServiceContent":
            // The real ServiceContent carries many more managers and full about data; here only
            // these four members are sent, and apiVersion is always 6.0.
            return "<returnval><rootFolder type=\"Folder\">" + ROOT_FOLDER + "</rootFolder>"
                    + "<propertyCollector type=\"PropertyCollector\">propertyCollector</propertyCollector>"
                    + "<about><apiVersion>6.0</apiVersion></about>"
                    + "<sessionManager type=\"SessionManager\">sessionManager</sessionManager></returnval>";
        case "Login":
            // vSphere's Login returns a session and sets a session cookie that later calls must
            // carry. Here no cookie is set and no call checks for a login, so every call is
            // answered without one.
            if (!username.equals(text(request, "userName")) || !password.equals(text(request, "password"))) {
                throw new Fault("InvalidLogin", "Cannot complete login due to an incorrect user name or password.");
            }
            System.out.println(username + " logged in, sessions open: " + ++sessions);
            return "<returnval><userName>" + username + "</userName></returnval>";
        case "Logout":
            System.out.println(username + " logged out, sessions open: " + --sessions);
            return "";
        case "RetrieveProperties":
            return retrieveProperties(request);
        default:
            return powerOperation(call, machine(text(request, "_this")));
        }
    }

    private String powerOperation(String call, Machine machine) throws Fault {
        switch (call) {
        // On vSphere, ShutdownGuest returns once the guest has been asked to shut down, and the VM
        // powers off later; here it is already poweredOff when the answer is sent.
        case "ShutdownGuest":
            if (!"poweredOn".equals(machine.state)) {
                throw new Fault("InvalidPowerState", "The attempted operation cannot be performed in the current state.");
            }
            if (!machine.tools) {
                throw new Fault("ToolsUnavailable", "Cannot complete operation because VMware Tools is not running.");
            }
            power(machine, "poweredOff", call);
            return "";
        case "PowerOffVM_Task":
            power(machine, "poweredOff", call);
            return task();
        case "ShutdownHost_Task":
        case "RebootHost_Task":
            // The force argument is never read. vSphere without force refuses a host that is not
            // in maintenance mode. A reboot here is back to poweredOn within the call, while a
            // real host is unreachable until it restarts.
            machine.vms.stream().filter(vm -> "poweredOn".equals(vm.state)).forEach(vm -> power(vm, "poweredOff", call));
            power(machine, "poweredOff", call);
            if (call.startsWith("Reboot")) {
                power(machine, "poweredOn", call);
            }
            return task();
        default:
            throw new Fault("NotImplemented", call + " is not answered by this stand-in.");
        }
    }

    private void power(Machine machine, String state, String call) {
        if (!state.equals(machine.state)) {
            System.out.println(machine.name + ": " + machine.state + " -> " + state + " by " + call);
            machine.state = state;
        }
    }

    /** Every task runs to its end before its call returns, so its info says success. */
    private String task() {
        return "<returnval type=\"Task\">task-" + ++tasks + "</returnval>";
    }

    /** Answers the properties asked of one object, or of every object of the type asked below the root folder. */
    private String retrieveProperties(Element request) throws Fault {
        Element propSet = (Element) request.getElementsByTagName("propSet").item(0);
        String type = text(propSet, "type");
        String obj = text(request, "obj");
        List<Machine> found = new ArrayList<>();
        // The selectSet traversal in the request is ignored: the root folder answers every object
        // of the type, where vSphere follows the traversal it is given.
        if (ROOT_FOLDER.equals(obj)) {
            inventory.values().stream().filter(machine -> machine.type.equals(type)).forEach(found::add);
        } else if (obj.startsWith("task-")) {
            return "<returnval><obj type=\"Task\">" + obj + "</obj><propSet><name>info</name>"
                    + "<val xsi:type=\"TaskInfo\"><state>success</state></val></propSet></returnval>";
        } else {
            found.add(machine(obj));
        }
        NodeList paths = propSet.getElementsByTagName("pathSet");
        StringBuilder answer = new StringBuilder();
        for (Machine machine : found) {
            answer.append("<returnval><obj type=\"").append(type).append("\">").append(machine.id).append("</obj>");
            for (int i = 0; i < paths.getLength(); i++) {
                String path = paths.item(i).getTextContent();
                answer.append("<propSet><name>").append(path).append("</name>").append(property(machine, path))
                        .append("</propSet>");
            }
            answer.append("</returnval>");
        }
        return answer.toString();
    }

    private String property(Machine machine, String path) throws Fault {
        switch (path) {
        case "name":
            return "<val xsi:type=\"xsd:string\">" + machine.name + "</val>";
        case "runtime":
            return "<val xsi:type=\"" + ("HostSystem".equals(machine.type) ? "Host" : "VirtualMachine")
                    + "RuntimeInfo\"><powerState>" + machine.state + "</powerState></val>";
        case "config":
            return "<val xsi:type=\"VirtualMachineConfigInfo\"><name>" + machine.name + "</name></val>";
        case "vm":
            StringBuilder vms = new StringBuilder("<val xsi:type=\"ArrayOfManagedObjectReference\">");
            machine.vms.forEach(vm -> vms.append("<ManagedObjectReference type=\"VirtualMachine\">").append(vm.id)
                    .append("</ManagedObjectReference>"));
            return vms.append("</val>").toString();
        default:
            throw new Fault("InvalidProperty", path + " is not answered by this stand-in.");
        }
    }

    private Machine machine(String id) throws Fault {
        Machine machine = inventory.get(id);
        if (machine == null) {
            throw new Fault("ManagedObjectNotFound", "The object " + id + " has already been deleted or has not been completely created.");
        }
        return machine;
    }

    private static String text(Element parent, String tag) {
        return parent.getElementsByTagName(tag).item(0).getTextContent();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: VSphereServer <port> <username> <password> <host>[:<vm>=<state>[,<vm>=<state>...]] ...");
            System.exit(2);
        }
        VSphereServer server = new VSphereServer(args[1], args[2], Arrays.copyOfRange(args, 3, args.length));
        System.out.println("listening on " + server.start(Integer.parseInt(args[0])));
    }
}
