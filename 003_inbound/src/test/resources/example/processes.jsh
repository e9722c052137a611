// Installs the example processes in bps_docbase (README, The web application), as
// InboundWebApplicationTest does: Orders starts on the HTTP listener, Shop on the web-service one,
// whose WSDL is the file example/orders.wsdl.
// Run from the repository root: jshell --class-path "$CP" -R-Ddocbase.dir=<folder> <this file>
import com.seldevia.bps.test.*;
import com.seldevia.bps.utils.*;
import com.seldevia.fc.client.*;
import com.seldevia.fc.common.*;
var dir = "003_inbound/src/test/resources/example/";
var m = DocbaseUtils.createIDfSessionManager("bps_docbase", "bps_user", "bps_password");
var s = m.getSession("bps_docbase");
void install(String name, String definition) throws Exception {
    var p = new ProcessCreator(new FileInputStream(dir + "process.xml")).createProcess(m, "bps_docbase", name, "bps_user");
    var a = (IDfActivity) s.getObject(new DfId(FunctionalTestUtils.getActivityID(p, "Initiate")));
    a.setExecSubtype(2);
    var c = new ByteArrayOutputStream();
    c.write(java.nio.file.Files.readString(java.nio.file.Paths.get(dir + definition))
            .replace("file:/srv/bps/orders.wsdl", new File(dir + "orders.wsdl").toURI().toString()).getBytes());
    a.setContent(c);
    a.save();
}
install("Orders", "initiate.xml");
install("Shop", "initiate-ws.xml");
m.release(s);
/exit
