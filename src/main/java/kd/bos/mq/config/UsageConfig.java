/*
 * Builds the message-queue usage configuration by parsing a bundled base XML of regions and
 * queues, then folding further region definitions into it in a fixed order: a second bundled file,
 * plugin-generated XML, product-line files named by a system property, per-app mqbizconfig.xml
 * resources, files named by another property, and finally queue metadata from QueueMetaManager.
 * Each source is unmarshalled into a UsageConfig through JAXB and merged by region name through
 * mergeRegion. A failure to read either bundled file ends the JVM. A failure in any later source
 * is logged, and the steps after it still run.
 */
package kd.bos.mq.config;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extension.ExtensionFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.support.partition.MQConfig;
import kd.bos.mq.support.partition.QueueMetaManager;
import kd.bos.util.StringUtils;

/**
 * JAXB maps the "root" element onto this class, and each "region" child becomes a RegionDef
 * through the annotated getter.
 */
@XmlRootElement(name="root")
public class UsageConfig {
	
	private final static String UTF_8 = "UTF-8";
	
	private static Log log = LogFactory.getLog(UsageConfig.class);
	
	/**
	 * On the base instance this list is the merge target, so mergeRegion and loadDynamicConfig
	 * need it non-null and accepting additions.
	 */
	private List<RegionDef> regions;
	
	/**
	 * Static list that stays null until a plugin returns non-empty XML; initPluginConfig only
	 * appends to it, and nothing here clears it between get calls.
	 */
	private static List<RegionDef> injectedRegions;
	
	/**
	 * Returns null when either bundled text is null. Parse errors in the two bundled files are not
	 * caught here and reach the caller as KDException.
	 */
	public static UsageConfig get(){
		initPluginConfig();
		String boxXml = null;
		try(InputStream in = 
				UsageConfig.class.getResourceAsStream("/kd/bos/mq/bos_mqqueueconfig.xml");) {
			boxXml = StringUtils.fromInputStream(in, UTF_8);
		} catch (IOException e) {
			//fail fast
			log.error("Can't load /kd/bos/mq/bos_mqqueueconfig.xml", e);
			System.exit(-1);
		}
		String xinghanXml = null;
		String xinghanXmlFileName = "/kd/xinghan/mqqueueconfig.xml";
		try(InputStream in = 
				UsageConfig.class.getResourceAsStream(xinghanXmlFileName);) {
			
			// When the first path is absent on the classpath, the second bundled path is read
			// instead, and the log message names whichever path was tried last.
			if(in == null){
				xinghanXmlFileName = "/kd/bos/mq/xinghan_mqqueueconfig.xml";
				try(InputStream in2 = 
						UsageConfig.class.getResourceAsStream(xinghanXmlFileName);) {
					xinghanXml = StringUtils.fromInputStream(in2, UTF_8);
				}
			}else{
				xinghanXml = StringUtils.fromInputStream(in, UTF_8);
			}
		} catch (IOException e) {
			//fail fast
			log.error("Can't load " + xinghanXmlFileName, e);
			System.exit(-1);
		}
		
		if(boxXml ==  null || xinghanXml == null){
			return null;
		}
		
		UsageConfig base = parse(boxXml);
		UsageConfig xinghanBase = parse(xinghanXml);
		// Bundled regions are merged with no catch, unlike the optional sources below, each of
		// which has its own catch so that one failure does not stop the rest.
		xinghanBase.getRegions().forEach(v -> {
			base.mergeRegion(v);
		});
		
		try {
			mergeInjectedRegions(base);
		} catch (Exception e) {
			log.error("inject regions config error",e);
		}
		
		//产品线依赖的mq配置
		try {
			loadProductLineMqConfigFiles(base);
		} catch (Exception e) {
			log.error("load loadAppConifgFiles.confg error",e);
		}
		
		//业务中间件创建的mqbizconfig.xml
		try {
			loadAppConifgFiles(base);
		} catch (Exception e) {
			log.error("load loadAppConifgFiles.confg error",e);
		}
		
		try {
			loadMqConfigFiles(base);
		} catch (Exception e) {
			log.error("load loadMqConfigFiles.confg error",e);
		}
		
		//动态配置
		try {
			loadDynamicConfig(base);
		} catch (Exception e) {
			log.error("load dynamic queue from zk fail",e);
		}
		
		return base;
	}
	
	/**
	 * The DispatchServiceHelper class is loaded before the app ids are looked up; if loading
	 * fails, the error is logged and lookup goes on.
	 */
	private static void loadAppConifgFiles(UsageConfig base) throws IOException {
		String xml = null;
		try{
			Class.forName("kd.bos.web.DispatchServiceHelper");
		}catch (Exception e) {
			log.error("class for DispatchServiceHelper exception", e);
		}
		
		String[] appIds = getAppIds();
		if(appIds != null){			
			for(String appid : appIds){
				// Each app id names a classpath folder, e.g. id "fi" reads "/fi/mqbizconfig.xml";
				// an absent file is skipped without a log.
				try(InputStream in = 
						UsageConfig.class.getResourceAsStream("/"+appid+"/mqbizconfig.xml");) {
					
					if(in != null){
						try {
							xml = StringUtils.fromInputStream(in, UTF_8);
							UsageConfig biz = parse(xml);
							if(biz.regions != null && biz.regions.size()>0){
								biz.regions.forEach(r->{
									base.mergeRegion(r);
								});
							}
						} catch (Exception e) {
							// A parse or merge error in one app's file is logged and the loop
							// moves on to the next app.
							log.error(e);
						}
					}
				}
			}	
		}
	}

	/**
	 * The property holds one resource name per line. While these files merge, the replace flag is
	 * forced on, so their queues replace same-named ones, and it is cleared afterwards only if
	 * this method set it.
	 */
	private static void loadProductLineMqConfigFiles(UsageConfig base) throws IOException {
		String xml = null;
		String configActionFiles = System.getProperty("productline.mqConfigFiles.config");
		
		//存在多个环境变量，设置。保存老的值
		if(configActionFiles==null){
			return;
		}
		// Boolean.getBoolean is true only when the property exists and equals "true", ignoring
		// case.
		boolean replacestandardFlag = Boolean.getBoolean("mq.congig.canreplacestandard.enable");
		if(!replacestandardFlag){
			System.setProperty("mq.congig.canreplacestandard.enable", "true");
		}
		
		ByteArrayInputStream byteStream = new ByteArrayInputStream(configActionFiles.getBytes());
		BufferedReader lines =new BufferedReader(new InputStreamReader(byteStream));
		String mqConfigFile=null;
		while((mqConfigFile=lines.readLine())!=null){
			mqConfigFile=mqConfigFile.trim();
			if(mqConfigFile.endsWith(".xml")){
				// Drops ".xml", turns dots into slashes and appends ".xml" again, e.g.
				// "kd.mq.demo.xml" becomes "kd/mq/demo.xml", then "/kd/mq/demo.xml" after the
				// leading slash is added.
				mqConfigFile=mqConfigFile.substring(0, mqConfigFile.length()-4).replaceAll("\\.", "/")+".xml";
				if(!mqConfigFile.startsWith("/")){
					mqConfigFile="/"+mqConfigFile;
				}
			}else{
				// Lines not ending in ".xml", blank lines included, are logged and skipped.
				log.error("mq config error ,which not end with .xml:　"+mqConfigFile);
				continue;
			}
			try(InputStream in = 
					UsageConfig.class.getResourceAsStream(mqConfigFile);) {
				if(in != null){
					try {
						xml = StringUtils.fromInputStream(in, UTF_8);
						
						UsageConfig biz = parse(xml);
						if(biz.regions != null && biz.regions.size()>0){
							biz.regions.forEach(base::mergeRegion);
						}
					} catch (Exception e) {
						log.error("Can't load file :"+mqConfigFile, e);
					}
				}
			}
		}
		//清除设置
		if(!replacestandardFlag){
			System.clearProperty("mq.congig.canreplacestandard.enable");
		}

	}

	/**
	 * Same line format and path conversion as the product-line loader, but the replace flag is
	 * left as set outside, so same-named queues keep their earlier definition unless that flag is
	 * on.
	 */
	private static void loadMqConfigFiles(UsageConfig base) throws IOException {
		String xml = null;
		String configActionFiles = System.getProperty("mqConfigFiles.config");
		if(configActionFiles==null||configActionFiles.trim().length()<=0){
			return;
		}
		ByteArrayInputStream byteStream = new ByteArrayInputStream(configActionFiles.getBytes());
		BufferedReader lines =new BufferedReader(new InputStreamReader(byteStream));
		String mqConfigFile=null;
		while((mqConfigFile=lines.readLine())!=null){
			mqConfigFile=mqConfigFile.trim();
			if(mqConfigFile.endsWith(".xml")){
				mqConfigFile=mqConfigFile.substring(0, mqConfigFile.length()-4).replaceAll("\\.", "/")+".xml";
				if(!mqConfigFile.startsWith("/")){
					mqConfigFile="/"+mqConfigFile;
				}
			}else{
				log.error("mq config error ,which not end with .xml:　"+mqConfigFile);
				continue;
			}
			try(InputStream in = 
					UsageConfig.class.getResourceAsStream(mqConfigFile);) {
				if(in != null){
					try {
						xml = StringUtils.fromInputStream(in, UTF_8);
						
						UsageConfig biz = parse(xml);
						if(biz.regions != null && biz.regions.size()>0){
							for(RegionDef tempRegionDef:biz.regions){
								base.mergeRegion(tempRegionDef);
							}
						}
					} catch (Exception e) {
						log.error("Can't load file :"+mqConfigFile, e);
					}
				}
			}
		}

	}
	
	/**
	 * Calls the static ServiceLookup.getSystemAppIds by reflection; any failure is logged and
	 * yields an empty array.
	 */
	private static String[] getAppIds(){
		Set<String> idSet = new HashSet<>();
		try {
			Class<?> serviceLookupClass = Class.forName("kd.bos.service.lookup.ServiceLookup");
			Method m = serviceLookupClass.getMethod("getSystemAppIds");
			idSet = (Set<String>) m.invoke(null);
		} catch (Exception e) {
			log.warn("getSystemAppIds exception ", e);
		} 		
		return idSet.toArray(new String[0]);
	}
	
	private static UsageConfig parse(String xml){
		return parse(new StringReader(xml));
	}
	
	/**
	 * The StAX reader disables external entities and DTDs before JAXB reads it. A new JAXBContext
	 * is built on each call, and every failure is wrapped in a KDException with the
	 * mqServerConfiguration code.
	 */
	private static UsageConfig parse(Reader reader){
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(UsageConfig.class);
			XMLInputFactory factory = XMLInputFactory.newFactory();
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			factory.setProperty("javax.xml.stream.supportDTD", false);
			XMLStreamReader streamReader = factory.createXMLStreamReader(reader);
			Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
			return (UsageConfig) unmarshaller.unmarshal(streamReader);
		} catch (Exception e) {
			throw new KDException(BosErrorCode.mqServerConfiguration, "mq usage config parse error", e);
		}
	}
	
	public static void main(String[] args) {	
	}
	
	@XmlElements(value = @XmlElement(name = "region", type = RegionDef.class))
	public List<RegionDef> getRegions() {
		return regions;
	}

	public void setRegions(List<RegionDef> regions) {
		this.regions = regions;
	}   
	
	/**
	 * Regions match by name, and only the first match is merged. Incoming queues with new names
	 * are appended; a same-named queue is swapped only when the flag is on, and its replacement
	 * goes to the end. E.g. existing q1,q2 with incoming q2',q3 gives q1,q2,q3 with the flag off,
	 * or q1,q2',q3 with it on.
	 */
	private void mergeRegion(RegionDef regionDef){
		if(regionDef == null || regionDef.getQueues() == null){
			return;
		}
		boolean existRegion = false;
		for(RegionDef region : this.regions){
			if(!region.getName().equals(regionDef.getName())){//同一集群合并，包括了框架的集群
				continue;	
			}
			existRegion = true;
			List<QueueDef> queuesLs = region.getQueues();
			Map<String,QueueDef> queuesMap = new HashMap<>();//原来
			queuesLs.forEach(v ->{
				queuesMap.put(v.getName(), v);
			});
			regionDef.getQueues().forEach(v ->{//新增（包括了框架的显示队列）
				if(queuesMap.containsKey(v.getName())){
					// The flag is read for each queue, so the product-line loader's temporary
					// setting applies to every merge it makes.
					if (Boolean.getBoolean("mq.congig.canreplacestandard.enable")) {
						queuesLs.remove(queuesMap.get(v.getName()));
						queuesLs.add(v);
					}
				}else{
					queuesLs.add(v);
				}	
			});
			break;//合并完
		}
		//需要新增集群
		if(!existRegion){
			// An unmatched region is appended as the incoming object itself, so later merges
			// change that same RegionDef.
			regions.add(regionDef);
		}
	}
	
	/**
	 * 加载插件提供的region
	 */
	private static void mergeInjectedRegions(UsageConfig base){
		if(injectedRegions == null || injectedRegions.isEmpty()){
			return;
		}
		injectedRegions.forEach(base::mergeRegion);
		// The log holds the whole accumulated plugin list serialized as JSON.
		log.info("the config loaded from plugins : {}", JSON.toJSONString(injectedRegions));
	}
	
	/**
	 * 转换插件返回的Region xml字符串
	 */
	private static void injectRegions(String regionsXml) throws KDException{
		// Null or empty XML is ignored; a parse failure propagates to initPluginConfig, which logs
		// it for that plugin.
		if(StringUtils.isNotEmpty(regionsXml)){
			UsageConfig injectConfig = parse(regionsXml);
			if(injectedRegions == null){
				injectedRegions = new ArrayList<>();
			}
			injectedRegions.addAll(injectConfig.regions);
		}
	}
	
	/**
	 * 转化所有的插件初始化配置
	 */
	private static void initPluginConfig() {
		// Each MQConfig extension class is built with its no-arg constructor. A failing plugin is
		// logged with its class name and generated XML, and the loop goes on with the others.
		try {
			ExtensionFactory<MQConfig> extensionFactory = ExtensionFactory.getExtensionFacotry(MQConfig.class);
			Map<String, Class<?>> classes = extensionFactory.getExtensionClasses();
			for (Class<?> cls : classes.values()) {
				String xml = null;
				try {
					MQConfig mqConfig = (MQConfig) cls.newInstance();
					xml = mqConfig.generateConfig();
					injectRegions(xml);
				} catch (Exception e) {
					log.error("init  register Mq config  plugin [{}] fail: generateConfig= {}", cls.getName(),xml,e);
				}
			}
		} catch (Exception e) {
			log.error("init PluginConfig fail", e);
		}
	}
	
	private static void loadDynamicConfig(UsageConfig base){
		// Dynamic queues are appended straight to the region lists with no name check, unlike
		// mergeRegion.
		Map<String, List<QueueDef>> cache = loadFromMC(base);
		if(cache!= null && cache.size() >0){
			base.getRegions().forEach(region -> {
				if(cache.containsKey(region.getName())){
					region.getQueues().addAll(cache.get(region.getName()));
				}
			});
		}
	}
	
	/**
	 * Matches are first gathered into a separate map keyed by region name, so no region's queue
	 * list changes while it is being iterated.
	 */
	private static Map<String, List<QueueDef>> loadFromMC(UsageConfig base){
		Map<String, List<QueueDef>> cache = new HashMap<>();
		if(base == null || base.getRegions().isEmpty()){
			return cache;
		}
		// Each entry is cast to String and split on "@#"; an entry that does not split into
		// exactly three parts is skipped, while a non-String entry throws, and get logs that as a
		// dynamic-config failure.
		Object rs = QueueMetaManager.getQueueMeta("");
		if(rs instanceof List){
			List queueMetas= (List)rs;
        	for (Object queueMeta : queueMetas) {
				String[] split = ((String)queueMeta).split("@#");
				if(split.length != 3){
					continue;
				}
				String region = split[0];
				String queueName = split[1];
				String appId = split[2];
				base.getRegions().forEach(baseRegion -> {
					if(baseRegion.getName().equals(region)){
						baseRegion.getQueues().forEach(queueDef -> {
							if(queueDef.getName().equals(queueName)){
								// Builds a per-app copy of the matched queue named queue plus "."
								// plus app id, e.g. "r1@#orders@#fi" adds "orders.fi" to region
								// r1.
								QueueDef defDynamic = QueueManager.redefineQueueDef(queueDef, appId, queueName+"."+appId);
								List<QueueDef> list = cache.get(baseRegion.getName());
								if(list == null){
									List<QueueDef> dynamicQueues = new ArrayList<>();
									dynamicQueues.add(defDynamic);
									cache.put(baseRegion.getName(), dynamicQueues);
								}else{
									list.add(defDynamic);
								}
							}
						});
					}
				});			
        	}
		}
		return cache;
	}
}
