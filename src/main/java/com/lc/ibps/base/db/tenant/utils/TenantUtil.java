/*
 * Resolves tenant settings and hands schema names and SQL rewriting to tenant service
 * implementations found through ServiceLoader. Tenant flags come from TenantContext. SpiTenantUtil
 * and SpiTenantProviderUtil pick an implementation by its default flag, by exact class name or by
 * the current database type. The schema, DDL and DML helpers load a service first, then check the
 * tenant id or name, and only then delegate to that service. When tenancy runs per datasource, no
 * service was found, or the service's database type differs from the effective one, they return an
 * empty string or the SQL unchanged; TenantSchemaDmlUtil can also add a tenant_id_ condition
 * itself through a MyBatis-Plus TenantLineInnerInterceptor.
 */
package com.lc.ibps.base.db.tenant.utils;

import com.baomidou.mybatisplus.extension.plugins.handler.TenantLineHandler;
import com.baomidou.mybatisplus.extension.plugins.inner.TenantLineInnerInterceptor;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.SpiServiceUtil;
import com.lc.ibps.base.core.util.string.StringFormater;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.util.DbUtil;
import com.lc.ibps.base.db.tenant.spi.SpiTenantProviderService;
import com.lc.ibps.base.db.tenant.spi.SpiTenantService;
import com.lc.ibps.base.db.tenant.spi.impl.DefaultSpiTenantService;
import com.lc.ibps.base.framework.model.OperatorParamter;
import com.lc.ibps.base.saas.context.TenantContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.StringValue;

import org.apache.commons.lang3.StringUtils;

public class TenantUtil {
	/**
	 * Fallback for the db.tenant.schema.class property, so the class-name lookups look for
	 * DefaultSpiTenantService when nothing is configured.
	 */
	private static final String TENANT_SCHEMA_CLASS_PROPERTY_DEFAULT = DefaultSpiTenantService.class.getName();

	/**
	 * 判断是否是开启租户，包括单SCHEMA或多SCHEMA，单数据源或多数据源
	 *
	 * @return
	 */
	public static boolean isTenantEnabledAll() {
		// True only when all four checks pass: tenancy is on, neither the ignore-all nor the
		// ignore-one flag is set, and the current tenant id is not the literal "-999". With
		// tenancy on, no ignore flags and tenant "t1", the result is true; with tenant "-999" it
		// is false.
		return TenantContext.isTenantEnabled()
				&& !TenantContext.isIgnoreAll() && !TenantContext.isIgnoreOne()
				&& !"-999".equals(TenantContext.getCurrentTenantId());
	}

	/**
	 * 判断是否是开启租户，包括单SCHEMA或多SCHEMA
	 *
	 * @return
	 */
	public static boolean isTenantEnabled() {
		return TenantContext.isTenantEnabled();
	}

	public static boolean isTenantDatasourceSingle() {
		return TenantContext.isTenantDatasourceSingle();
	}

	public static boolean isTenantDatasource() {
		return TenantContext.isTenantDatasource();
	}

	public static boolean isNoTenantIgnore() {
		return TenantContext.isNoTenantIgnore();
	}

	public static String getTenantSchemaClassName() {
		// Each call reads the property again, so the value picked up is whatever AppUtil holds at
		// call time; the class-name overloads below all start from it.
		return AppUtil.getProperty("db.tenant.schema.class",TENANT_SCHEMA_CLASS_PROPERTY_DEFAULT);
	}
	public static String getProviderId() {
		// The application name serves as the provider id passed on to the SpiTenantService schema
		// and DDL/DML methods.
		return AppUtil.getApplicationName();
	}

	/**
	 * spi相关处理
	 *
	 */
	public static final class SpiTenantUtil {
		/**
		 * 获取默认实现
		 *
		 * @return
		 */
		public static SpiTenantService loadDefault() {
			return loadDefault(true);
		}

		/**
		 * 获取默认实现，是否需要抛出异常
		 *
		 * @return
		 */
		public static SpiTenantService loadDefault(boolean throwException) {
			// Scans the registered implementations in ServiceLoader order and returns the first
			// whose isDefault() is true, so if several report default only the earliest registered
			// one is used.
			ServiceLoader<SpiTenantService> loader = SpiServiceUtil.loadAll(SpiTenantService.class);
			SpiTenantService tenantService = null;
			for (Iterator<SpiTenantService> iterator = loader.iterator(); iterator.hasNext(); ) {
				tenantService = iterator.next();
				//找到类是框架提供的，默认的是默认实现类
				if (tenantService.isDefault()) {
					return tenantService;
				}
			}
			// No default was found: throw when asked, otherwise return null, which the callers
			// below treat as "no service".
			if (throwException) {
				throw new IllegalStateException(String.format("No implementation defined in /META-INF/services/%s, please check whether the file exists and has the right implementation class!", SpiTenantService.class.getName()));
			}
			return null;

		}

		/**
		 * 按类名获取实现，找不到时获取默认实现
		 *
		 * @param className
		 * @return
		 */
		public static SpiTenantService loadByClassName(String className) {
			return loadByClassName(className, true);
		}

		/**
		 * 按类名获取实现，找不到时获取默认实现
		 *
		 * @param className
		 * @return
		 */
		public static SpiTenantService loadByClassName(String className, boolean throwException) {
			SpiTenantService tenantService = null;
			// A blank class name skips the search and goes straight to the default implementation.
			if (StringUtil.isNotBlank(className)) {
				ServiceLoader<SpiTenantService> loader = SpiServiceUtil.loadAll(SpiTenantService.class);
				for (Iterator<SpiTenantService> iterator = loader.iterator(); iterator.hasNext(); ) {
					tenantService = iterator.next();
					// Matches the fully qualified runtime class name exactly, case-sensitive; a
					// simple name such as "DefaultSpiTenantService" without the package never
					// matches.
					if (tenantService.getClass().getName().equals(className)) {
						return tenantService;
					}
				}

			}

			//类找不到继续找框架默认
			tenantService = loadDefault(throwException);
			// With throwException true, loadDefault has already thrown if no default exists, so a
			// null here only arises when throwException is false.
			if (null != tenantService) {
				return tenantService;
			}


			if (throwException) {
				throw new IllegalStateException(String.format("No implementation defined in /META-INF/services/%s, please check whether the file exists and has the right implementation class!", SpiTenantService.class.getName()));
			}
			// Reached only in the non-throwing mode when neither the named class nor a default
			// implementation is registered.
			return null;

		}

		/**
		 * 按当前数据库类型获取实现
		 *
		 * @return
		 */
		public static SpiTenantService load() {
			SpiTenantService tenantService = null;
			// The current database type is compared with each implementation's getDbType(); the
			// first exact, case-sensitive match is returned.
			String dbType = DbUtil.getCurDBtype();
			ServiceLoader<SpiTenantService> loader = SpiServiceUtil.loadAll(SpiTenantService.class);
			for (Iterator<SpiTenantService> iterator = loader.iterator(); iterator.hasNext(); ) {
				tenantService = iterator.next();
				if (tenantService.getDbType().equals(dbType)) {
					return tenantService;
				}
			}
			//开启租户且不忽略时抛出异常，否则加载默认值
			if (TenantUtil.isTenantEnabled() && !TenantUtil.isNoTenantIgnore()) {
				// No implementation for this database type while tenancy is on and not ignored is
				// a hard failure rather than a silent fallback.
				throw new IllegalStateException(String.format("No implementation defined in /META-INF/services/%s, please check whether the file exists and has the right implementation class of dbType='%s'!", SpiTenantService.class.getName(), dbType));
			}
			// With tenancy off or ignored, the default implementation is accepted instead;
			// loadDefault(false) returns null rather than throwing, so the final throw below
			// decides.
			tenantService = loadDefault(false);
			if (null != tenantService) {
				return tenantService;
			}
			// load() therefore never returns null: it returns a match or the default, or it
			// throws.
			throw new IllegalStateException(String.format("No implementation defined in /META-INF/services/%s, please check whether the file exists and has the right implementation class!", SpiTenantService.class.getName()));

		}


	}

	/**
	 * spi相关处理
	 *
	 */
	public static final class SpiTenantProviderUtil {
		/**
		 * 获取默认实现
		 *
		 * @return
		 */
		public static SpiTenantProviderService loadDefault() {
			return loadDefault(true);
		}

		/**
		 * 获取默认实现，是否需要抛出异常
		 *
		 * @return
		 */
		public static SpiTenantProviderService loadDefault(boolean throwException) {
			// Same selection rule as SpiTenantUtil.loadDefault, applied to
			// SpiTenantProviderService: the first implementation flagged default wins.
			ServiceLoader<SpiTenantProviderService> loader = SpiServiceUtil.loadAll(SpiTenantProviderService.class);
			SpiTenantProviderService tenantProviderService = null;
			for (Iterator<SpiTenantProviderService> iterator = loader.iterator(); iterator.hasNext(); ) {
				tenantProviderService = iterator.next();
				//找到类是框架提供的，默认的是默认实现类
				if (tenantProviderService.isDefault()) {
					return tenantProviderService;
				}
			}
			// Throw or return null depending on the caller's choice.
			if (throwException) {
				throw new IllegalStateException(String.format("No implementation defined in /META-INF/services/%s, please check whether the file exists and has the right implementation class!", SpiTenantProviderService.class.getName()));
			}
			return null;

		}

		/**
		 * 按类名获取实现，找不到时获取默认实现
		 *
		 * @param className
		 * @return
		 */
		public static SpiTenantProviderService loadByClassName(String className) {
			return loadByClassName(className, true);
		}

		/**
		 * 按类名获取实现，找不到时获取默认实现
		 *
		 * @param className
		 * @return
		 */
		public static SpiTenantProviderService loadByClassName(String className, boolean throwException) {
			SpiTenantProviderService tenantProviderService = null;
			if (StringUtil.isNotBlank(className)) {
				ServiceLoader<SpiTenantProviderService> loader = SpiServiceUtil.loadAll(SpiTenantProviderService.class);
				for (Iterator<SpiTenantProviderService> iterator = loader.iterator(); iterator.hasNext(); ) {
					tenantProviderService = iterator.next();
					// Exact fully qualified class name match; on a miss the search falls through
					// to the default implementation.
					if (tenantProviderService.getClass().getName().equals(className)) {
						return tenantProviderService;
					}
				}

			}

			//类找不到继续找框架默认
			tenantProviderService = loadDefault(throwException);
			// A null can only get here when throwException is false, because loadDefault(true)
			// throws instead of returning null.
			if (null != tenantProviderService) {
				return tenantProviderService;
			}


			if (throwException) {
				throw new IllegalStateException(String.format("No implementation defined in /META-INF/services/%s, please check whether the file exists and has the right implementation class!", SpiTenantProviderService.class.getName()));
			}
			return null;

		}

		/**
		 * 获取非默认的实现，找不到时按条件获取默认实现
		 *
		 * @return
		 */
		public static SpiTenantProviderService load() {
			SpiTenantProviderService tenantProviderService = null;

			// Prefers the first implementation that is not the default; the default one is only a
			// fallback.
			ServiceLoader<SpiTenantProviderService> loader = SpiServiceUtil.loadAll(SpiTenantProviderService.class);
			for (Iterator<SpiTenantProviderService> iterator = loader.iterator(); iterator.hasNext(); ) {
				tenantProviderService = iterator.next();
				//取非默认的为实时查询
				if (!tenantProviderService.isDefault()) {
					return tenantProviderService;
				}
			}

			//未开启租户或为忽略时加载默认值
			if (!(TenantUtil.isTenantEnabled() && !TenantUtil.isNoTenantIgnore())) {
				// The default is allowed only when tenancy is off or ignored; with tenancy on and
				// not ignored, having only the default leads to the throw below.
				tenantProviderService = loadDefault(false);
				if (null != tenantProviderService) {
					return tenantProviderService;
				}
			}
			// Like SpiTenantUtil.load(), this method never returns null.
			throw new IllegalStateException(String.format("No implementation defined in /META-INF/services/%s, please check whether the file exists and has the right implementation class!", SpiTenantProviderService.class.getName()));

		}
	}


	/**
	 * schema相关
	 *
	 */
	public static final class TenantSchemaUtil {


		/**
		 * Uses the configured class name and the throwing mode.
		 */
		public static String getSchemaNameByClassName(String tenantId) {
			String className = TenantUtil.getTenantSchemaClassName();
			return getSchemaNameByClassName(tenantId, className);
		}

		/**
		 * 获取中间库的schema名
		 *
		 * @param tenantId
		 * @param className
		 * @return
		 */
		public static String getSchemaNameByClassName(String tenantId, String className) {
			// Throwing variant: a missing implementation or a blank tenant id raises an exception
			// instead of returning "".
			return getSchemaNameByClassName(tenantId, className, true);
		}

		/**
		 * Configured class name with the caller's choice of throwing mode.
		 */
		public static String getSchemaNameByClassName(String tenantId, boolean throwException) {
			String className = TenantUtil.getTenantSchemaClassName();
			return getSchemaNameByClassName(tenantId, className, throwException);
		}


		/**
		 * 获取中间库的schema名
		 *
		 * @param tenantId
		 * @param className
		 * @param throwException
		 * @return
		 */
		public static String getSchemaNameByClassName(String tenantId, String className, boolean throwException) {
			// The service is resolved before the tenant id is checked, so a missing implementation
			// fails even for a blank tenant id. With a valid tenant, the schema comes from
			// getSchema only when tenancy is not per datasource and a service was found; otherwise
			// the result is "".
			SpiTenantService tenantService = SpiTenantUtil.loadByClassName(className, throwException);
			if (StringUtils.isBlank(tenantId)) {
				if (throwException) {
					// Blank tenant id in throwing mode becomes a BaseException carrying the
					// ERROR_TENANT_NO code and text.
					throw new BaseException(StateEnum.ERROR_TENANT_NO.getCode(), StateEnum.ERROR_TENANT_NO.getText());
				}
				// In non-throwing mode a blank tenant id yields an empty schema name, not null.
				return "";
			}
			//多数据源的无schema
			return !TenantUtil.isTenantDatasource() && null != tenantService ? tenantService.getSchema(tenantId) : "";
		}

		/**
		 * Configured class name, throwing mode; the provider id is passed through to getSchemaName
		 * on the service.
		 */
		public static String getRealSchemaNameByClassName(String tenantId, String providerId) {
			String className = TenantUtil.getTenantSchemaClassName();
			return getRealSchemaNameByClassName(tenantId, providerId, className);
		}

		/**
		 * 获取中间库的schema名
		 *
		 * @param tenantId
		 * @param providerId
		 * @param className
		 * @return
		 */
		public static String getRealSchemaNameByClassName(String tenantId, String providerId, String className) {
			// Throwing variant of the four-argument lookup.
			return getRealSchemaNameByClassName(tenantId, providerId, className, true);
		}

		/**
		 * Configured class name with the caller's throwing mode.
		 */
		public static String getRealSchemaNameByClassName(String tenantId, String providerId, boolean throwException) {
			String className = TenantUtil.getTenantSchemaClassName();
			return getRealSchemaNameByClassName(tenantId, providerId, className, throwException);
		}


		/**
		 * 获取中间库的schema名
		 *
		 * @param tenantId
		 * @param providerId
		 * @param className
		 * @param throwException
		 * @return
		 */
		public static String getRealSchemaNameByClassName(String tenantId, String providerId, String className, boolean throwException) {
			// Same order as getSchemaNameByClassName, but the service is asked via
			// getSchemaName(tenantId, providerId), so the result can differ per provider.
			SpiTenantService tenantService = SpiTenantUtil.loadByClassName(className, throwException);
			if (StringUtils.isBlank(tenantId)) {
				if (throwException) {
					throw new BaseException(StateEnum.ERROR_TENANT_NO.getCode(), StateEnum.ERROR_TENANT_NO.getText());
				}
				return "";
			}
			//多数据源的无schema
			return !TenantUtil.isTenantDatasource() && null != tenantService ? tenantService.getSchemaName(tenantId, providerId) : "";

		}

		/**
		 * 获取中间库的schema名
		 *
		 * @param tenantId
		 * @return
		 */
		public static String getSchemaName(String tenantId) {
			// load() never returns null, so the service check below only matters in principle. A
			// blank tenant id throws only when tenancy is on and not ignored; otherwise it returns
			// "".
			SpiTenantService tenantService = SpiTenantUtil.load();
			// With a tenant id present, getSchema is used unless tenancy is per datasource, in
			// which case "" is returned because there is no schema to switch to.
			if (StringUtils.isBlank(tenantId)) {
				//开启租户且不忽略时抛出异常
				if (TenantUtil.isTenantEnabled() && !TenantUtil.isNoTenantIgnore()) {
					throw new BaseException(StateEnum.ERROR_TENANT_NO.getCode(), StateEnum.ERROR_TENANT_NO.getText());
				}
				return "";
			}
			//多数据源的无schema
			return !TenantUtil.isTenantDatasource() && null != tenantService ? tenantService.getSchema(tenantId) : "";
		}

		/**
		 * 获取中间库的schema名
		 *
		 * @param tenantId
		 * @param providerId
		 * @return
		 */
		public static String getRealSchemaName(String tenantId, String providerId) {
			// Picks the service by current database type, then asks it for the provider-specific
			// schema name.
			SpiTenantService tenantService = SpiTenantUtil.load();
			// Blank tenant id: throw when tenancy is on and not ignored, else "".
			if (StringUtils.isBlank(tenantId)) {
				//开启租户且不忽略时抛出异常
				if (TenantUtil.isTenantEnabled() && !TenantUtil.isNoTenantIgnore()) {
					throw new BaseException(StateEnum.ERROR_TENANT_NO.getCode(), StateEnum.ERROR_TENANT_NO.getText());
				}
				return "";
			}
			//多数据源的无schema
			return !TenantUtil.isTenantDatasource() && null != tenantService ? tenantService.getSchemaName(tenantId, providerId) : "";
		}

		/**
		 * 获取中间库的dsalias
		 *
		 * @param tenantId
		 * @param providerId
		 * @return
		 */
		public static String getRealDsAlias(String tenantId, String providerId) {
			// Returns the datasource alias from the service, following the same rules as
			// getRealSchemaName, including "" in per-datasource mode.
			SpiTenantService tenantService = SpiTenantUtil.load();
			if (StringUtils.isBlank(tenantId)) {
				//开启租户且不忽略时抛出异常
				if (TenantUtil.isTenantEnabled() && !TenantUtil.isNoTenantIgnore()) {
					throw new BaseException(StateEnum.ERROR_TENANT_NO.getCode(), StateEnum.ERROR_TENANT_NO.getText());
				}
				return "";
			}
			//多数据源的无schema
			return !TenantUtil.isTenantDatasource() && null != tenantService ? tenantService.getDsAlias(tenantId, providerId) : "";
		}

		/**
		 * 获取SCHEMA的类型
		 *
		 * @param tenantId
		 * @param providerId
		 * @return
		 */
		public static String getSchemaType(String tenantId, String providerId) {
			// Returns the schema type from the service for the tenant and provider. A blank tenant
			// id follows the same throw-or-empty rule as the methods above.
			SpiTenantService tenantService = SpiTenantUtil.load();
			if (StringUtils.isBlank(tenantId)) {
				//开启租户且不忽略时抛出异常
				if (TenantUtil.isTenantEnabled() && !TenantUtil.isNoTenantIgnore()) {
					throw new BaseException(StateEnum.ERROR_TENANT_NO.getCode(), StateEnum.ERROR_TENANT_NO.getText());
				}
				return "";
			}
			//多数据源的无schema
			return !TenantUtil.isTenantDatasource() && null != tenantService ? tenantService.getSchemaType(tenantId, providerId) : "";
		}
	}

	/**
	 * ddl相关
	 *
	 */
	public static final class TenantSchemaDdlUtil {
		/**
		 * Configured class name, throwing mode; the parameters are forwarded unchanged to the
		 * service.
		 */
		public static String getSchemaDdlSqlByTenantIdClassName(String tenantId, String providerId, String sourceSql, OperatorParamter... paramters) {
			String className = TenantUtil.getTenantSchemaClassName();
			return getSchemaDdlSqlByTenantIdClassName(tenantId, providerId, sourceSql, className, true, paramters);
		}

		/**
		 * 获取按租户处理后的ddl sql
		 *
		 * @param tenantId
		 * @param providerId
		 * @param sourceSql  原sql
		 * @param className
		 * @param paramters
		 * @return
		 */
		public static String getSchemaDdlSqlByTenantIdClassName(String tenantId, String providerId, String sourceSql, String className, OperatorParamter... paramters) {
			// Throwing variant with an explicit implementation class.
			return getSchemaDdlSqlByTenantIdClassName(tenantId, providerId, sourceSql, className, true, paramters);
		}


		/**
		 * Configured class name with the caller's throwing mode.
		 */
		public static String getSchemaDdlSqlByTenantIdClassName(String tenantId, String providerId, String sourceSql, boolean throwException, OperatorParamter... paramters) {
			String className = TenantUtil.getTenantSchemaClassName();
			return getSchemaDdlSqlByTenantIdClassName(tenantId, providerId, sourceSql, className, throwException, paramters);
		}

		/**
		 * 获取按租户处理后的ddl sql
		 *
		 * @param tenantId
		 * @param providerId
		 * @param className
		 * @param throwException
		 * @param paramters
		 * @return
		 */
		public static String getSchemaDdlSqlByTenantIdClassName(String tenantId, String providerId, String sourceSql, String className, boolean throwException, OperatorParamter... paramters) {
			// The service is loaded before anything else, so a missing implementation fails even
			// for a blank tenant id.
			SpiTenantService tenantService = SpiTenantUtil.loadByClassName(className, throwException);
			//只处理当前数据库类型
			String currentDbType = DbUtil.getCurDBtype();
			// A parameter keyed "dbType" overrides the current database type; if several are
			// given, the last one wins. For example, with dbType=x then dbType=y the effective
			// type is y.
			if (BeanUtils.isNotEmpty(paramters)) {
				for (OperatorParamter paramter : paramters) {
					if ("dbType".equals(paramter.getKey())) {
						currentDbType = paramter.getValue();
					}
				}
			}
			// Blank tenant id: throw in throwing mode, otherwise hand back the source SQL
			// untouched.
			if (StringUtils.isBlank(tenantId)) {
				if (throwException) {
					throw new BaseException(StateEnum.ERROR_TENANT_NO.getCode(), StateEnum.ERROR_TENANT_NO.getText());
				}
				// The DDL is rewritten only when tenancy is not per datasource, a service exists
				// and its getDbType() equals the effective type. For example, with effective type
				// "x" and a service of type "y", the source SQL comes back unchanged.
				return sourceSql;
			}
			//多数据源的无schema,跳过，只处理当前库类型相同的
			return !TenantUtil.isTenantDatasource() && null != tenantService && tenantService.getDbType().equals(currentDbType) ? tenantService.getSchemaDdlSqlByTenantId(tenantId, providerId, sourceSql, paramters) : sourceSql;
		}

		/**
		 * Variant that picks the service by current database type; load() throws rather than
		 * returning null.
		 */
		public static String getSchemaDdlSqlByTenantId(String tenantId, String providerId, String sourceSql, OperatorParamter... paramters) {
			SpiTenantService tenantService = SpiTenantUtil.load();
			//只处理当前数据库类型
			String currentDbType = DbUtil.getCurDBtype();
			// The "dbType" parameter still overrides the type used in the final comparison, even
			// though the service was chosen by DbUtil's type; with an override, the service may
			// not match and the SQL is returned as is.
			if (BeanUtils.isNotEmpty(paramters)) {
				for (OperatorParamter paramter : paramters) {
					if ("dbType".equals(paramter.getKey())) {
						currentDbType = paramter.getValue();
					}
				}
			}
			// A blank tenant id throws only when tenancy is on and not ignored; otherwise the
			// source SQL passes through.
			if (StringUtils.isBlank(tenantId) ) {
				//开启租户且不忽略时抛出异常
				if (TenantUtil.isTenantEnabled() && !TenantUtil.isNoTenantIgnore()) {
					throw new BaseException(StateEnum.ERROR_TENANT_NO.getCode(), StateEnum.ERROR_TENANT_NO.getText());
				}
				return sourceSql;
			}
			//多数据源的无schema
			return !TenantUtil.isTenantDatasource() && null != tenantService && tenantService.getDbType().equals(currentDbType) ? tenantService.getSchemaDdlSqlByTenantId(tenantId, providerId, sourceSql, paramters) : sourceSql;
		}

		/**
		 * Tenant-name variant with the configured class name and throwing mode.
		 */
		public static String getSchemaDdlSqlByTenantNameClassName(String tenantName, String sourceSql, OperatorParamter... paramters) {
			String className = TenantUtil.getTenantSchemaClassName();
			return getSchemaDdlSqlByTenantNameClassName(tenantName, sourceSql, className, true, paramters);
		}

		/**
		 * 获取按租户处理后的ddl sql
		 *
		 * @param tenantName
		 * @param sourceSql
		 * @param className
		 * @param paramters
		 * @return
		 */
		public static String getSchemaDdlSqlByTenantNameClassName(String tenantName, String sourceSql, String className, OperatorParamter... paramters) {
			// Throwing variant with an explicit class name.
			return getSchemaDdlSqlByTenantNameClassName(tenantName, sourceSql, className, true, paramters);
		}


		/**
		 * Configured class name with the caller's throwing mode.
		 */
		public static String getSchemaDdlSqlByTenantNameClassName(String tenantName, String sourceSql, boolean throwException, OperatorParamter... paramters) {
			String className = TenantUtil.getTenantSchemaClassName();
			return getSchemaDdlSqlByTenantNameClassName(tenantName, sourceSql, className, throwException, paramters);
		}


		/**
		 * Same flow as the tenant-id version, but keyed by tenant name and delegated to
		 * getSchemaDdlSqlByTenantName; no provider id is involved.
		 */
		public static String getSchemaDdlSqlByTenantNameClassName(String tenantName, String sourceSql, String className, boolean throwException, OperatorParamter... paramters) {
			SpiTenantService tenantService = SpiTenantUtil.loadByClassName(className, throwException);
			//只处理当前数据库类型相同的
			String currentDbType = DbUtil.getCurDBtype();
			if (BeanUtils.isNotEmpty(paramters)) {
				for (OperatorParamter paramter : paramters) {
					if ("dbType".equals(paramter.getKey())) {
						currentDbType = paramter.getValue();
					}
				}
			}
			// Blank tenant name is treated like a missing tenant id and reports the same
			// ERROR_TENANT_NO state.
			if (StringUtils.isBlank(tenantName)) {
				if (throwException) {
					throw new BaseException(StateEnum.ERROR_TENANT_NO.getCode(), StateEnum.ERROR_TENANT_NO.getText());
				}
				return sourceSql;
			}
			//多数据源的无schema
			return !TenantUtil.isTenantDatasource() && null != tenantService && tenantService.getDbType().equals(currentDbType) ? tenantService.getSchemaDdlSqlByTenantName(tenantName, sourceSql, paramters) : sourceSql;
		}


		/**
		 * Chooses the service by database type; the effective type from the "dbType" parameter
		 * must still match the service's type for rewriting to happen.
		 */
		public static String getSchemaDdlSqlByTenantName(String tenantName, String sourceSql, OperatorParamter... paramters) {
			SpiTenantService tenantService = SpiTenantUtil.load();
			//只处理当前数据库类型相同的
			String currentDbType = DbUtil.getCurDBtype();
			if (BeanUtils.isNotEmpty(paramters)) {
				for (OperatorParamter paramter : paramters) {
					if ("dbType".equals(paramter.getKey())) {
						currentDbType = paramter.getValue();
					}
				}
			}
			// Throws for a blank name only when tenancy is on and not ignored; otherwise the
			// source SQL is returned unchanged.
			if (StringUtils.isBlank(tenantName)) {
				//开启租户且不忽略时抛出异常
				if (TenantUtil.isTenantEnabled() && !TenantUtil.isNoTenantIgnore()) {
					throw new BaseException(StateEnum.ERROR_TENANT_NO.getCode(), StateEnum.ERROR_TENANT_NO.getText());
				}
				return sourceSql;
			}
			//多数据源的无schema
			return !TenantUtil.isTenantDatasource() && null != tenantService && tenantService.getDbType().equals(currentDbType) ? tenantService.getSchemaDdlSqlByTenantName(tenantName, sourceSql, paramters) : sourceSql;
		}


	}

	/**
	 * dml相关
	 *
	 */
	public static final class TenantSchemaDmlUtil {
		/**
		 * Rewrites the SQL locally with the tenant line interceptor instead of a tenant service.
		 * The pagination placeholders are first replaced with empty strings so that the SQL parser
		 * sees plain SQL.
		 */
		public static String createTenantSql(String tenantId, String sourceSql, OperatorParamter... paramters) {
			TenantLineInnerInterceptor tenantLineInnerInterceptor = createTenantLineInnerInterceptor(tenantId);

			//清除分页占位符
			String pageSqlStart="";
			String pageSqlEnd="";


			// The replacement runs only when StringFormater reports a match for the pageSqlEnd
			// pattern; SQL without that placeholder is passed to the parser as is.
			Map<String, String> allMap = StringFormater.transferKeyAndToReplace(sourceSql, "\\{\\{(pageSqlEnd)\\}\\}");
			if (BeanUtils.isNotEmpty(allMap)) {
				Map<String, String> valueMap = new HashMap<>();
				valueMap.put("pageSqlStart", pageSqlStart);
				valueMap.put("pageSqlEnd", pageSqlEnd);
				//位置不能批量，这样避免误替换
				sourceSql = StringFormater.replaceByMap(sourceSql, valueMap, "\\{\\{(pageSqlStart)\\}\\}");
				// Both placeholders are replaced with "", so for example "{{pageSqlStart}}SELECT
				// ...{{pageSqlEnd}}" becomes "SELECT ..." before parsing.
				sourceSql = StringFormater.replaceByMap(sourceSql, valueMap, "\\{\\{(pageSqlEnd)\\}\\}");
			}

			// parserSingle parses the single statement with JSqlParser, applies the tenant
			// condition to tables that are not ignored and returns the rebuilt SQL text; the
			// object argument is null because the handler needs no extra context.
			return tenantLineInnerInterceptor.parserSingle(sourceSql, null);
		}

		//不添加租户条件的表
		private static String[] IGNORE_TABLES = {"IBPS_SAAS_TENANT",
				"IBPS_SAAS_TENANT_USER",
				"IBPS_SAAS_TENANT_USER_REL",
				"IBPS_SAAS_TENANT_SCHEMA",
				"IBPS_SAAS_TENANT_DATASOURCE",
				"ACT_GE_PROPERTY",
				"ACT_GE_BYTEARRAY",
				"ACT_RU_IDENTITYLINK",
				"ACT_RU_VARIABLE",
				"ACT_EVT_LOG",
				"ACT_PROCDEF_INFO",
				"ACT_HI_VARINST",
				"ACT_HI_DETAIL",
				"ACT_HI_COMMENT",
				"ACT_HI_ATTACHMENT",
				"ACT_HI_IDENTITYLINK",
				"ACT_ID_GROUP",
				"ACT_ID_MEMBERSHIP",
				"ACT_ID_USER",
				"ACT_ID_INFO",
				"QRTZ_JOB_DETAILS",
				"QRTZ_TRIGGERS",
				"QRTZ_SIMPLE_TRIGGERS",
				"QRTZ_CRON_TRIGGERS",
				"QRTZ_SIMPROP_TRIGGERS",
				"QRTZ_BLOB_TRIGGERS",
				"QRTZ_CALENDARS",
				"QRTZ_PAUSED_TRIGGER_GRPS",
				"QRTZ_FIRED_TRIGGERS",
				"QRTZ_SCHEDULER_STATE",
				"QRTZ_LOCKS",
				"QRTZ_LOCKS"};

		/**
		 * Builds a fresh interceptor per call with the tenant id captured by the handler, so each
		 * rewrite uses only the tenant passed to createTenantSql.
		 */
		private static TenantLineInnerInterceptor createTenantLineInnerInterceptor(String tenantId) {
			return new TenantLineInnerInterceptor(new TenantLineHandler() {
				/**
				 * 取租户字段名
				 *
				 * @return
				 */
				@Override
				public String getTenantIdColumn() {
					// The column that the interceptor adds to conditions and inserts.
					return "tenant_id_";
				}

				/**
				 * 获取租户ID
				 *
				 * @return
				 */
				@Override
				public Expression getTenantId() {
					// Wrapped as a string literal, so the condition compares tenant_id_ with a
					// quoted value such as 'abc'.
					return new StringValue(tenantId);
				}

				/**
				 * 判断表是否忽略租户条件
				 *
				 * @param tableName 表名
				 * @return true 表示不需要添加租户id
				 */
				@Override
				public boolean ignoreTable(String tableName) {
					//支持添加配置库配置
					String tables = AppUtil.getProperty("db.tenant.ignore.tables", "");
					// Extra tables come from the db.tenant.ignore.tables property, split on
					// commas; entries are compared without trimming, so they must be listed
					// without spaces, for example "A,B".
					if (StringUtil.isNotBlank(tables)) {
						String[] tablesArray = tables.split(",");
						for (String table : tablesArray) {
							// Case-insensitive match, so "t_demo" in the property also covers
							// T_DEMO in the SQL.
							if (table.equalsIgnoreCase(tableName)) {
								return true;
							}
						}
					}

					// Then the built-in list is checked, also case-insensitively; a table in
					// either list gets no tenant condition.
					for (String ignoreTable : IGNORE_TABLES) {
						if (ignoreTable.equalsIgnoreCase(tableName)) {
							return true;
						}
					}
					// Any other table has the tenant_id_ condition added.
					return false;
				}
			});
		}


		/**
		 * Configured class name, throwing mode; delegates DML rewriting to the service, not to the
		 * local interceptor.
		 */
		public static String getSchemaDmlSqlByTenantIdClassName(String tenantId, String providerId, String sourceSql, OperatorParamter... paramters) {
			String className = TenantUtil.getTenantSchemaClassName();
			return getSchemaDmlSqlByTenantIdClassName(tenantId, providerId, sourceSql, className, true, paramters);
		}

		/**
		 * 获取按租户处理后的dml sql
		 *
		 * @param tenantId
		 * @param providerId
		 * @param sourceSql
		 * @param className
		 * @param paramters
		 * @return
		 */
		public static String getSchemaDmlSqlByTenantIdClassName(String tenantId, String providerId, String sourceSql, String className, OperatorParamter... paramters) {
			// Throwing variant with an explicit class name.
			return getSchemaDmlSqlByTenantIdClassName(tenantId, providerId, sourceSql, className, true, paramters);
		}


		/**
		 * Configured class name with the caller's throwing mode.
		 */
		public static String getSchemaDmlSqlByTenantIdClassName(String tenantId, String providerId, String sourceSql, boolean throwException, OperatorParamter... paramters) {
			String className = TenantUtil.getTenantSchemaClassName();
			return getSchemaDmlSqlByTenantIdClassName(tenantId, providerId, sourceSql, className, throwException, paramters);
		}

		/**
		 * 获取按租户处理后的dml sql
		 *
		 * @param tenantId
		 * @param providerId
		 * @param className
		 * @param throwException
		 * @param paramters
		 * @return
		 */
		public static String getSchemaDmlSqlByTenantIdClassName(String tenantId, String providerId, String sourceSql, String className, boolean throwException, OperatorParamter... paramters) {
			// Resolves the service before the checks; a missing implementation fails even for a
			// blank tenant id.
			SpiTenantService tenantService = SpiTenantUtil.loadByClassName(className, throwException);
			//只处理当前数据库类型相同的
			String currentDbType = DbUtil.getCurDBtype();
			// A "dbType" parameter overrides the current database type; the last one given wins.
			if (BeanUtils.isNotEmpty(paramters)) {
				for (OperatorParamter paramter : paramters) {
					if ("dbType".equals(paramter.getKey())) {
						currentDbType = paramter.getValue();
					}
				}
			}
			// Blank tenant id: throw in throwing mode, else return the source SQL. After that,
			// rewriting happens only outside per-datasource mode, with a service whose type equals
			// the effective type.
			if (StringUtils.isBlank(tenantId)) {
				if (throwException) {
					throw new BaseException(StateEnum.ERROR_TENANT_NO.getCode(), StateEnum.ERROR_TENANT_NO.getText());
				}
				return sourceSql;
			}
			//多数据源的无schema
			return !TenantUtil.isTenantDatasource() && null != tenantService && tenantService.getDbType().equals(currentDbType) ? tenantService.getSchemaDmlSqlByTenantId(tenantId, providerId, sourceSql, paramters) : sourceSql;
		}

		/**
		 * Service chosen by current database type; the effective type from the parameters must
		 * still equal the service's type.
		 */
		public static String getSchemaDmlSqlByTenantId(String tenantId, String providerId, String sourceSql, OperatorParamter... paramters) {
			SpiTenantService tenantService = SpiTenantUtil.load();
			//只处理当前数据库类型相同的
			String currentDbType = DbUtil.getCurDBtype();
			if (BeanUtils.isNotEmpty(paramters)) {
				for (OperatorParamter paramter : paramters) {
					if ("dbType".equals(paramter.getKey())) {
						currentDbType = paramter.getValue();
					}
				}
			}
			// Throws for a blank tenant id only when tenancy is on and not ignored; otherwise the
			// SQL passes through unchanged.
			if (StringUtils.isBlank(tenantId) ) {
				//开启租户且不忽略时抛出异常
				if (TenantUtil.isTenantEnabled() && !TenantUtil.isNoTenantIgnore()) {
					throw new BaseException(StateEnum.ERROR_TENANT_NO.getCode(), StateEnum.ERROR_TENANT_NO.getText());
				}
				return sourceSql;
			}
			//多数据源的无schema
			return !TenantUtil.isTenantDatasource() && null != tenantService && tenantService.getDbType().equals(currentDbType) ? tenantService.getSchemaDmlSqlByTenantId(tenantId, providerId, sourceSql, paramters) : sourceSql;
		}

		/**
		 * Tenant-name DML variant with the configured class name and throwing mode.
		 */
		public static String getSchemaDmlSqlByTenantNameClassName(String tenantName, String sourceSql, OperatorParamter... paramters) {
			String className = TenantUtil.getTenantSchemaClassName();
			return getSchemaDmlSqlByTenantNameClassName(tenantName, sourceSql, className, true, paramters);
		}

		/**
		 * 获取按租户处理后的dml sql
		 *
		 * @param tenantName
		 * @param sourceSql
		 * @param className
		 * @param paramters
		 * @return
		 */
		public static String getSchemaDmlSqlByTenantNameClassName(String tenantName, String sourceSql, String className, OperatorParamter... paramters) {
			// Throwing variant with an explicit class name.
			return getSchemaDmlSqlByTenantNameClassName(tenantName, sourceSql, className, true, paramters);
		}


		/**
		 * Configured class name with the caller's throwing mode.
		 */
		public static String getSchemaDmlSqlByTenantNameClassName(String tenantName, String sourceSql, boolean throwException, OperatorParamter... paramters) {
			String className = TenantUtil.getTenantSchemaClassName();
			return getSchemaDmlSqlByTenantNameClassName(tenantName, sourceSql, className, throwException, paramters);
		}


		/**
		 * Same flow as the tenant-id DML version, delegated to getSchemaDmlSqlByTenantName with no
		 * provider id.
		 */
		public static String getSchemaDmlSqlByTenantNameClassName(String tenantName, String sourceSql, String className, boolean throwException, OperatorParamter... paramters) {
			SpiTenantService tenantService = SpiTenantUtil.loadByClassName(className, throwException);
			//只处理当前数据库类型相同的
			String currentDbType = DbUtil.getCurDBtype();
			if (BeanUtils.isNotEmpty(paramters)) {
				for (OperatorParamter paramter : paramters) {
					if ("dbType".equals(paramter.getKey())) {
						currentDbType = paramter.getValue();
					}
				}
			}
			// A blank tenant name reports the same ERROR_TENANT_NO state as a missing id.
			if (StringUtils.isBlank(tenantName)) {
				if (throwException) {
					throw new BaseException(StateEnum.ERROR_TENANT_NO.getCode(), StateEnum.ERROR_TENANT_NO.getText());
				}
				return sourceSql;
			}
			//多数据源的无schema
			return !TenantUtil.isTenantDatasource() && null != tenantService && tenantService.getDbType().equals(currentDbType) ? tenantService.getSchemaDmlSqlByTenantName(tenantName, sourceSql, paramters) : sourceSql;
		}


		/**
		 * Service chosen by database type; rewriting only happens when the effective type matches
		 * and tenancy is not per datasource.
		 */
		public static String getSchemaDmlSqlByTenantName(String tenantName, String sourceSql, OperatorParamter... paramters) {
			SpiTenantService tenantService = SpiTenantUtil.load();
			//只处理当前数据库类型相同的
			String currentDbType = DbUtil.getCurDBtype();
			if (BeanUtils.isNotEmpty(paramters)) {
				for (OperatorParamter paramter : paramters) {
					if ("dbType".equals(paramter.getKey())) {
						currentDbType = paramter.getValue();
					}
				}
			}
			// Throws for a blank name only when tenancy is on and not ignored; otherwise the
			// source SQL is returned.
			if (StringUtils.isBlank(tenantName)) {
				//开启租户且不忽略时抛出异常
				if (TenantUtil.isTenantEnabled() && !TenantUtil.isNoTenantIgnore()) {
					throw new BaseException(StateEnum.ERROR_TENANT_NO.getCode(), StateEnum.ERROR_TENANT_NO.getText());
				}
				return sourceSql;
			}
			//多数据源的无schema
			return !TenantUtil.isTenantDatasource() && null != tenantService && tenantService.getDbType().equals(currentDbType) ? tenantService.getSchemaDmlSqlByTenantName(tenantName, sourceSql, paramters) : sourceSql;
		}

		/**
		 * A call whose third argument is an OperatorParamter array binds here rather than to the
		 * varargs overload, because a fixed-arity method is preferred during overload resolution.
		 * The template is filled in directly, with no tenant service involved.
		 */
		public static String getSchemaDmlSqlByTenantId(String tenantId, String templateScript, OperatorParamter[] operatorParamters) {
			if (StringUtil.isNotBlank(templateScript) && StringUtil.isNotBlank(tenantId)) {
				// Replaces each "{{tenantId}}" placeholder with the tenant id; for example, "WHERE
				// t = '{{tenantId}}'" with tenant "a1" becomes "WHERE t = 'a1'".
				return templateScript.replaceAll("\\{\\{tenantId\\}\\}", tenantId);
			}
			// Unlike the other helpers, a blank template or tenant id yields null rather than the
			// input text.
			return null;
		}
	}




}
