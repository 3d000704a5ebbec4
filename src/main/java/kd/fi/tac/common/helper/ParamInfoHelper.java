/*
 * Reads parameters from the tac_configinfo record whose id is 0, loading it again on each call.
 * appparam_tag holds a JSON object read by key, and cusparam_tag holds a JSON list of entries with
 * parmname and parmvalue.
 */
package kd.fi.tac.common.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class ParamInfoHelper {

	private final static Log logger = LogFactory.getLog(ParamInfoHelper.class);

	private static DynamicObject getInfo() {
		DynamicObject dbc = BusinessDataServiceHelper.loadSingle("tac_configinfo", new QFilter[] {
				new QFilter("id", "=", 0L) });
		return dbc;
	}

	/**
	 * 获取定义参数
	 */
	@SuppressWarnings("unchecked")
	public static Object getDefineParameter(String parameterKey) {
		DynamicObject paramObj = getInfo();
		// Returns null when no record exists, when the tag is empty, or when the key is absent
		// from the parsed map.
		if (paramObj != null) {
			String appparam_tag = paramObj.getString("appparam_tag");
			if (StringUtils.isNotEmpty(appparam_tag)) {
				logger.info("参数配置_tag：" + appparam_tag);
				Map<String, Object> params = SerializationUtils.fromJsonString(appparam_tag, Map.class);
				return params.get(parameterKey);
			}
		}
		return null;
	}

	/**
	 * 获取自定义参数
	 */
	@SuppressWarnings("unchecked")
	public static Object getCustomParameter(String parameterKey) {
		DynamicObject paramObj = getInfo();
		if (paramObj != null) {
			String cusparam_tag = paramObj.getString("cusparam_tag");
			if (StringUtils.isNotEmpty(cusparam_tag)) {
				logger.info("自定义参数配置_tag：" + cusparam_tag);
				List<Map<String, Object>> params = SerializationUtils.fromJsonString(cusparam_tag, List.class);
				// Returns the value of the first entry whose parmname equals the key, and null if
				// none match; parameterKey must not be null, since equals is called on it.
				for (Map<String, Object> param : params) {
					String parmname = (String) param.get("parmname");
					if (parameterKey.equals(parmname))
						return param.get("parmvalue");
				}
			}
		}
		return null;
	}
}
