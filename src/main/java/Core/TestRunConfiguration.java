/*
 * Holds the settings for one test run: the Applitools config file path, a driver configurator, an
 * optional viewport and Eyes grid Configuration, labels, and the targets for downloading diffs,
 * currents and baselines and for writing JSON reports. clone goes through the copy constructor,
 * which shares the driver configurator, viewport, location lists, report map and label set with
 * the source, so adding a location or label to either instance affects both. Only the grid
 * Configuration is copied.
 */
package Core;

import Utils.Lableable;
import Utils.ViewPort;
import Utils.XMLHandler;

import com.applitools.eyes.config.Configuration;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import org.w3c.dom.Node;

public class TestRunConfiguration implements Lableable{
    private String applitoolsConfigFile;
    private DriverConfigurator driverConfigurator;
    private ViewPort viewport = null;
    private LinkedList<String> downloadDiffsLocations = new LinkedList<>();
    private LinkedList<String> downloadCurrentsLocations = new LinkedList<>();
    private LinkedList<String> downloadBaselinesLocations = new LinkedList<>();

    /**
     * Maps report name to location, so a second report with the same name replaces the first.
     */
    private HashMap<String,String> JsonReportLocations = new HashMap<>();

    private HashSet<String> lables = new HashSet<>();

    private Configuration gridConfiguration = null;

    public TestRunConfiguration(){}

    public TestRunConfiguration(TestRunConfiguration testRunConfiguration){
        this.applitoolsConfigFile = testRunConfiguration.applitoolsConfigFile;
        this.driverConfigurator = testRunConfiguration.driverConfigurator;
        this.viewport = testRunConfiguration.viewport;
        this.downloadDiffsLocations = testRunConfiguration.downloadDiffsLocations;
        this.downloadCurrentsLocations = testRunConfiguration.downloadCurrentsLocations;
        this.downloadBaselinesLocations = testRunConfiguration.downloadBaselinesLocations;
        this.JsonReportLocations = testRunConfiguration.JsonReportLocations;
        this.lables = testRunConfiguration.lables;
        // A null grid configuration stays null in the copy.
        if(testRunConfiguration.getGridConfiguration()!=null)this.gridConfiguration = new Configuration(testRunConfiguration.getGridConfiguration());
    }

    public void setApplitoolsConfigFile(String applitoolsConfigFile){
        this.applitoolsConfigFile = applitoolsConfigFile;
    }
    public String getApplitoolsConfigFile(){
        return applitoolsConfigFile;
    }
    public Configuration getGridConfiguration(){
        return gridConfiguration;
    }


    public void setViewportSize(ViewPort viewport){
        this.viewport = viewport;
    }

    /**
     * The node's text is resolved with searchForAbsoluteFilePath. If a file exists at that path,
     * the configurator is built from the file together with the node; otherwise it is built from
     * the node alone.
     */
    public void setDriverConfigurator(Node nNode) throws Exception {
        String value = XMLHandler.getTextContent(nNode,null);
        value = XMLHandler.searchForAbsoluteFilePath(null, value);
        File fXmlFile = new File(value);
        if(fXmlFile.exists()){
            this.driverConfigurator = new DriverConfigurator(value, nNode);
        }
        else {
            this.driverConfigurator = new DriverConfigurator(nNode);
        }
    }

    public DriverConfigurator getDriverConfigurator(){
        return driverConfigurator;
    }

    public void addDownlaodDiffsLocation(String location){
        downloadDiffsLocations.add(location);
    }

    public void addDownlaodCurrentsLocation(String location){
        downloadCurrentsLocations.add(location);
    }

    public void addDownlaodBaselinesLocation(String location){
        downloadBaselinesLocations.add(location);
    }

    public void addJsonReportLocation(String location, String name){
        JsonReportLocations.put(name,location);
    }

    public LinkedList<String> getDownloadDiffsLocations() {
        return downloadDiffsLocations;
    }

    public LinkedList<String> getDownloadBaselinesLocations() {
        return downloadBaselinesLocations;
    }

    public LinkedList<String> getDownloadCurrentsLocations() {
        return downloadCurrentsLocations;
    }

    public boolean hasDownloadRequests(){
        // True once any diff, current, baseline or JSON report target has been registered.
        if((downloadBaselinesLocations.size()+downloadCurrentsLocations.size()+downloadDiffsLocations.size()+ JsonReportLocations.size())>0) return true;
        return false;
    }

    @Override
    public void addLables(HashSet<String> lables) {
        this.lables.addAll(lables);
    }

    @Override
    public HashSet<String> getLables() {
        // A new set is built on each call, merging the run's labels with the viewport's, so
        // changing the result leaves both sources untouched.
        HashSet<String> allLables = new HashSet<>();
        allLables.addAll(lables);
        if(viewport!=null){
            allLables.addAll(viewport.getLables());
        }
        return allLables;
    }

    @Override
    public TestRunConfiguration clone(){
        return new TestRunConfiguration(this);
    }

    public ViewPort getViewPort() {
        return viewport;
    }

    public HashMap<String,String> getJsonReportsRequest(){
        return JsonReportLocations;
    }

    /**
     * Stores the given Configuration by reference, whereas the copy constructor makes a new one.
     */
    public void addGridConfiguration(Configuration eyesGridConfiguration) {
        this.gridConfiguration = eyesGridConfiguration;
    }
}
