package am.imsdk.aacmd;

import am.imsdk.t.DTLog;

import android.util.SparseArray;

/**
 * 通讯部分的命令值
 *
 */
public enum IMCmdType {

	/**
	 * Push commands add this offset to their system base, e.g. 10000 + 5000 + 100 = 15100 for the
	 * login conflict push, which keeps them apart from request values in the same system.
	 */
	IM_CMD_PUSH_OFFSET(5000),							// push 偏移值，用以区别正常操作请求和push
	
	/**
	 * System bases must stay declared above every constant that derives its value from them
	 * through getValue().
	 */
	IM_CMD_USER_SYSTEM(10000),							// user 系统 1W开始
	
	/**
	 * Community and service commands also use this base: 30000 + 2100 = 32100 for creating a
	 * topic, 30000 + 3100 = 33100 for service info.
	 */
	IM_CMD_IM_SYSTEM(30000),							// IM 系统
	IM_CMD_AROUND_SYSTEM(40000),						// IM (周围的人功能模型)
	IM_CMD_TEAM_SYSTEM(50000),								// team 系统(Group组)
	
	/**
	 *  user相关
	 */

	// user 业务体系 - hello
	IM_CMD_USER_HELLO(IM_CMD_USER_SYSTEM.getValue() + 100),
	// user 业务体系 - 注册
	IM_CMD_USER_REGISTER(IM_CMD_USER_SYSTEM.getValue() + 101),
	// user 业务体系 - 登录
	IM_CMD_USER_LOGIN(IM_CMD_USER_SYSTEM.getValue() + 102),
	// user 业务体系 - 设置设备key
	IM_CMD_USER_SET_DEVICE_TOKEN(IM_CMD_USER_SYSTEM.getValue() + 103),
	// user 业务体系 - 更新个人信息
	IM_CMD_USER_SET_INFO(IM_CMD_USER_SYSTEM.getValue() + 104),
	// user 业务体系 - 获取个人信息
	IM_CMD_USER_GET_INFO(IM_CMD_USER_SYSTEM.getValue() + 105),
	// user 业务体系 - 获取UID
	IM_CMD_USER_GET_UID(IM_CMD_USER_SYSTEM.getValue() + 106),
	// user 业务体系 - 更新密码
	IM_CMD_USER_MODIFY_PASSWORD(IM_CMD_USER_SYSTEM.getValue() + 107),
	// user 业务体系 - 检查CID
	IM_CMD_CHECK_CID(IM_CMD_USER_SYSTEM.getValue() + 108),
	// user 业务体系 - 透传数据
	IM_CMD_USER_PURE(IM_CMD_USER_SYSTEM.getValue() + 111),

	// user 业务体系 - 获取APP信息
	IM_CMD_USER_GET_APP_INFO(IM_CMD_USER_SYSTEM.getValue() + 1000),
	// user 业务体系 - 获取setup ID
	IM_CMD_USER_GET_SETUP_ID(IM_CMD_USER_SYSTEM.getValue() + 1001),
	// user 业务体系 - 设置setup ID
	IM_CMD_USER_SET_SETUP_ID(IM_CMD_USER_SYSTEM.getValue() + 1002),
	// user 业务体系 - 获取客服列表
	IM_CMD_USER_GET_CUSTOMER_SERVICE_LIST(IM_CMD_USER_SYSTEM.getValue() + 1003),
	// user 业务体系 - 获取客服信息
	IM_CMD_USER_GET_CUSTOMER_SERVICE_INFO(IM_CMD_USER_SYSTEM.getValue() + 1004),

	// user 业务体系push - 用户已在其他地方登录
	IM_PUSH_CMD_USER_LOGIN_CONFLICT(IM_CMD_USER_SYSTEM.getValue() + IM_CMD_PUSH_OFFSET.getValue() + 100),

	/**
	 *  周围的人
	 */

	// api: Around - 获取周围的用户
	IM_CMD_AROUND_GET_AROUND_USER_LOCATION(IM_CMD_AROUND_SYSTEM.getValue() + 1),

	/**
	 * 群(Team)相关
	 */
	// team 业务体系 - 创建群
	IM_CMD_TEAM_CREATE(IM_CMD_TEAM_SYSTEM.getValue() + 1),
	// team 业务体系 - 删除群
	IM_CMD_TEAM_DELETE(IM_CMD_TEAM_SYSTEM.getValue() + 2),
	// team 业务体系 - 获取群相关信息
	IM_CMD_TEAM_GET_INFO(IM_CMD_TEAM_SYSTEM.getValue() + 11),
	// team 业务体系 - 获取用户的所有群
	IM_CMD_TEAM_GET_ALL(IM_CMD_TEAM_SYSTEM.getValue() + 12),
	// team 业务体系 - 设置群相关信息
	IM_CMD_TEAM_SET_INFO(IM_CMD_TEAM_SYSTEM.getValue() + 21),
	// team 业务体系 - 添加群成员
	IM_CMD_TEAM_ADD_MEMBER(IM_CMD_TEAM_SYSTEM.getValue() + 22),
	// team 业务体系 - 删除群成员
	IM_CMD_TEAM_REMOVE_MEMBER(IM_CMD_TEAM_SYSTEM.getValue() + 23),
	// team 业务体系 - 获取群成员
	IM_CMD_TEAM_GET_MEMBERS(IM_CMD_TEAM_SYSTEM.getValue() + 24),
	// team 业务体系 - 添加群成员到WB
	IM_CMD_TEAM_ADD_MEMBER_2_WB(IM_CMD_TEAM_SYSTEM.getValue() + 25),
	// team 业务体系 - 从WB删除群成员
	IM_CMD_TEAM_DEL_MEMBER_FROM_WB(IM_CMD_TEAM_SYSTEM.getValue() + 26),
	// team 业务体系 - 获取添加到WB的成员
	IM_CMD_TEAM_GET_MEMBER_FROM_WB(IM_CMD_TEAM_SYSTEM.getValue() + 27),

	/**
	 * IM相关
	 */
	// IM 业务体系 - 发送用户消息
	IM_CMD_IM_SEND_USER_MSG(IM_CMD_IM_SYSTEM.getValue() + 101),
	// IM 业务体系 - 发送群消息
	IM_CMD_IM_SEND_TEAM_MSG(IM_CMD_IM_SYSTEM.getValue() + 102),

	// IM 业务体系 - 接收系统消息
	IM_CMD_IM_SYSTEM_MSG_RECEIVED(IM_CMD_IM_SYSTEM.getValue() + 200),
	// IM 业务体系 - 接收用户消息
	IM_CMD_IM_USER_MSG_RECEIVED(IM_CMD_IM_SYSTEM.getValue() + 201),
	// IM 业务体系 - 接收群消息
	IM_CMD_IM_TEAM_MSG_RECEIVED(IM_CMD_IM_SYSTEM.getValue() + 202),

	// IM push业务体系 - 接收系统消息
	IM_PUSH_CMD_IM_SYSTEM_MSG(IM_CMD_IM_SYSTEM.getValue() + IM_CMD_PUSH_OFFSET.getValue() + 100),
	// IM push业务体系 - 接收用户消息
	IM_PUSH_CMD_IM_USER_MSG(IM_CMD_IM_SYSTEM.getValue() + IM_CMD_PUSH_OFFSET.getValue() + 101),
	// IM push业务体系 - 接收群消息
	IM_PUSH_CMD_IM_TEAM_MSG(IM_CMD_IM_SYSTEM.getValue() + IM_CMD_PUSH_OFFSET.getValue() + 102),

	/**
	 * 社区相关
	 */
	// Commu 社区 - 创建帖子
	IM_CMD_COMMU_CREAT_TOPIC(IM_CMD_IM_SYSTEM.getValue() + 2100),
	// Commu 社区 - 创建评论
	IM_CMD_COMMU_CREAT_COMM(IM_CMD_IM_SYSTEM.getValue() + 2101),
	// Commu 社区 - 操作用户、话题、评论的赞
	IM_CMD_COMMU_OPT(IM_CMD_IM_SYSTEM.getValue() + 2102),
	// Commu 社区 - 删除
	IM_CMD_COMMU_DELETE(IM_CMD_IM_SYSTEM.getValue() + 2103),
	// Commu 社区 - 取消赞
	IM_CMD_COMMU_OPT_CANCEL(IM_CMD_IM_SYSTEM.getValue() + 2104),

	/**
	 * 扩展IMSDKService
	 */
	// get IMSDKService Info
	IM_CMD_SERVICE_GET_INFO(IM_CMD_IM_SYSTEM.getValue() + 3100);

	
	IMCmdType(int value) {
		mValue = value;
	}
	
	public int getValue() {
		return mValue;
	}
	
	/**
	 * Maps a wire value back to its constant. Any value not declared here is logged and returns
	 * null, so callers must handle null.
	 */
	public static IMCmdType fromInt(int value) {
		IMCmdType type = sValuesArray.get(value);
		if (type == null) {
			DTLog.e("type == null");
			return null;
		}
		return type;
	}
	
	
	private final int mValue;
	
	
	/**
	 * Filled once by the static block below, after all constants exist. Values must be unique,
	 * because a repeated value overwrites the earlier entry and fromInt then returns only the
	 * later constant.
	 */
	private static final SparseArray<IMCmdType> sValuesArray = new SparseArray<IMCmdType>();
	static {
		for (IMCmdType type : values()) {
			sValuesArray.put(type.mValue, type);			
		}
	}

}
