/*
 * Maps one user record to the ORMLite table "userinfo" and carries it as a Serializable bean:
 * every persisted field has a @DatabaseField column, and the rest are plain get/set pairs with no
 * logic. Users form a tree with up to three children per node, but only the string ids childAId,
 * childBId and childCId are stored; the UserInfo references childA, childB and childC live only in
 * memory. The one computed member is levelRank, which orders level codes. Nothing here keeps
 * related values in step: not ids with child objects, not per-source income with totals.
 */
package com.dorranix.pojo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 用户信息实体
 */
@DatabaseTable(tableName="userinfo")
public class UserInfo implements Serializable{

	/**
	 * A fixed serialVersionUID means Java serialization does not reject an older stream because
	 * the computed class id changed; fields added since then are read back with their type
	 * defaults.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 用户id
	 */
	@DatabaseField(columnName="userId", uniqueIndex=true)
	private String userId;

	/**
	 * The childXId strings are what the database keeps for a link; setting one does not touch
	 * childA, childB or childC, and setting a child object does not update its id.
	 */
	public String getChildAId() {
		return childAId;
	}

	public void setChildAId(String childAId) {
		this.childAId = childAId;
	}

	public String getChildBId() {
		return childBId;
	}

	public void setChildBId(String childBId) {
		this.childBId = childBId;
	}

	public String getChildCId() {
		return childCId;
	}

	public void setChildCId(String childCId) {
		this.childCId = childCId;
	}

	/**
	 * This id is generated by the database (generatedId), so it is 0 on a new object until ORMLite
	 * inserts the row and writes the key back.
	 */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * 数据库自增编号
	 */
	@DatabaseField(generatedId = true)
	private int id;
	
	/**
	 * 用户编码
	 */
	@DatabaseField(columnName="userCount")
	private int userUCount;
	
	/**
	 * 用户姓名
	 */
	@DatabaseField(columnName="userName", defaultValue="")
	private String userName= "";
	
	/**
	 * 用户头像
	 */
	@DatabaseField(columnName="userLogo", defaultValue="")
	private String userLogo= "";
	/**
	 * 手机号
	 */
	@DatabaseField(columnName="userPhone", defaultValue="")
	private String userPhone= "";
	
	/**
	 * 用户别名
	 */
	@DatabaseField(columnName="userAlias", defaultValue="")
	private String userAlias= "";
	
	/**
	 * 支付宝
	 */
	@DatabaseField(columnName="userAliPay", defaultValue="")
	private String userAliPay= "";
	
	/**
	 * These three flags have no column defaultValue, so a new object gets false only from the Java
	 * initializer.
	 */
	@DatabaseField(columnName="userDoExam")
	private boolean userDoExam= false;
	
	@DatabaseField(columnName="userIntroduce")
	private boolean userIntroduce= false;
	
	@DatabaseField(columnName="userTask")
	private boolean userTask= false;
	
	/**
	 * 用户身份
	 */
	@DatabaseField(columnName="userType")
	private int userType= 0;
	
	/**
	 * 第几步
	 */
	@DatabaseField(columnName="userStep")
	private int userStep= 0;
	
	/**
	 * 提交任务数
	 */
	@DatabaseField(columnName="taskCount")
	private int taskCount= 0;
	
	/** 
	 * 左节点 
	 */  
	private UserInfo childA;  
	/** 
	 * 中节点 
	 */  
	private UserInfo childB; 
	/** 
	 * 右节点 
	 */ 
	private UserInfo childC;  
	
	
	/**
	 * 用户性别
	 */
	@DatabaseField(columnName="userSex")
	private int userSex= 0;
	
	/**
	 * 用户职业
	 */
	@DatabaseField(columnName="userOccupation")
	private int userOccupation= 0;
	
	/**
	 * 生日
	 */
	@DatabaseField(columnName="userBirth", defaultValue="")
	private String userBirth= "";
	
	/**
	 * 兴趣
	 */
	@DatabaseField(columnName="userInterest", defaultValue="")
	private String userInterest= "";
	
	/**
	 * 用户等级
	 */
	@DatabaseField(columnName="userUlevel", defaultValue="")
	private String userUlevel= "";
	
	
	/**
	 * 电话
	 */
	@DatabaseField(columnName="userUmmobile", defaultValue="")
	private String userUmmobile= "";
	
	/** 
	 * 左节点 id
	 */  
	@DatabaseField(columnName="childAId", defaultValue="")
	private String childAId = "";  
	
	/**
	 * 中节点 id
	 */  
	@DatabaseField(columnName="childBId", defaultValue="")
	private String childBId = ""; 
	/**
	 * 右节点 id
	 */ 
	@DatabaseField(columnName="childCId", defaultValue="")
	private String childCId = "";  
	
	/**
	 * 已领取 
	 */
	@DatabaseField(columnName="userIncomeGet")
	private int userIncomeGet= 0;
	
	/**
	 * 可领奖励 
	 */
	@DatabaseField(columnName="userIncomeCurrent")
	private int userIncomeCurrent= 0;
	
	/**
	 * 总奖励 
	 */
	@DatabaseField(columnName="userIncomeTotal")
	private int userIncomeTotal= 0;

	/**
	 * The per-source totals are independent int columns starting at 0; no code here adds them up
	 * into userIncomeTotal or checks them against it.
	 */
	@DatabaseField(columnName="userIncomeShareTotal")
	private int userIncomeShareTotal= 0;

	@DatabaseField(columnName="userIncomeFlipTotal")
	private int userIncomeFlipTotal= 0;
	
	@DatabaseField(columnName="userIncomeOtherTotal")
	private int userIncomeOtherTotal= 0;
	
	@DatabaseField(columnName="userIncomeUmbrellaTotal")
	private int userIncomeUmbrellaTotal= 0;
	
	@DatabaseField(columnName="userIncomeDownloadTotal")
	private int userIncomeDownloadTotal= 0;
	
	
	/**
	 * These per-source amounts are stored next to the matching ...Total columns and are set
	 * separately; assigning one never changes its total.
	 */
	@DatabaseField(columnName="userIncomeShare")
	private int userIncomeShare= 0;
	
	@DatabaseField(columnName="userIncomeFlip")
	private int userIncomeFlip= 0;
	
	
	@DatabaseField(columnName="userIncomeOther")
	private int userIncomeOther= 0;
	
	
	@DatabaseField(columnName="userIncomeUmbrella")
	private int userIncomeUmbrella= 0;
	
	@DatabaseField(columnName="userIncomeDownload")
	private int userIncomeDownload= 0;

	/**
	 * userUmmobile has its own column apart from userPhone; neither setter checks or copies the
	 * other.
	 */
	public String getUserUmmobile() {
		return userUmmobile;
	}

	public void setUserUmmobile(String userUmmobile) {
		this.userUmmobile = userUmmobile;
	}

	/**
	 * A new object returns "", which levelRank maps to 0, the same rank as "E".
	 */
	public String getUserUlevel() {
		return userUlevel;
	}

	public void setUserUlevel(String userUlevel) {
		this.userUlevel = userUlevel;
	}

	/** Position of a level code in the order E, D, C, B, A, X; an empty code ranks as E, an unknown one -1. */
	public static int levelRank(String level) {
		// indexOf is case-sensitive and matches substrings, so "e" gives -1, "DC" gives 1 and
		// "EDC" gives 0; a null level throws NullPointerException.
		return "EDCBAX".indexOf(level);
	}

	/**
	 * The field userUCount maps to the column "userCount", so hand-written queries must use the
	 * column name.
	 */
	public int getUserUCount() {
		return userUCount;
	}

	public void setUserUCount(int userUCount) {
		this.userUCount = userUCount;
	}

	/**
	 * userId has a unique index, so the database rejects a second row with the same value.
	 */
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPhone() {
		return userPhone;
	}

	public void setUserPhone(String userPhone) {
		this.userPhone = userPhone;
	}

	public String getUserAliPay() {
		return userAliPay;
	}

	public void setUserAliPay(String userAliPay) {
		this.userAliPay = userAliPay;
	}

	public boolean isUserDoExam() {
		return userDoExam;
	}

	public void setUserDoExam(boolean userDoExam) {
		this.userDoExam = userDoExam;
	}

	public boolean isUserIntroduce() {
		return userIntroduce;
	}

	public void setUserIntroduce(boolean userIntroduce) {
		this.userIntroduce = userIntroduce;
	}

	public boolean isUserTask() {
		return userTask;
	}

	public void setUserTask(boolean userTask) {
		this.userTask = userTask;
	}

	public int getUserSex() {
		return userSex;
	}

	public void setUserSex(int useSex) {
		this.userSex = useSex;
	}

	public String getUserLogo() {
		return userLogo;
	}

	public void setUserLogo(String userLogo) {
		this.userLogo = userLogo;
	}

	public int getTaskCount() {
		return taskCount;
	}

	public void setTaskCount(int taskCount) {
		this.taskCount = taskCount;
	}

	public UserInfo getChildA() {
		return childA;
	}

	public void setChildA(UserInfo childA) {
		this.childA = childA;
	}

	public UserInfo getChildB() {
		return childB;
	}

	public void setChildB(UserInfo childB) {
		this.childB = childB;
	}

	public UserInfo getChildC() {
		return childC;
	}

	public void setChildC(UserInfo childC) {
		this.childC = childC;
	}

	public int getUserStep() {
		return userStep;
	}

	public void setUserStep(int userStep) {
		this.userStep = userStep;
	}

	public String getUserAlias() {
		return userAlias;
	}

	public void setUserAlias(String userAlias) {
		this.userAlias = userAlias;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public int getUserOccupation() {
		return userOccupation;
	}

	public void setUserOccupation(int userOccupation) {
		this.userOccupation = userOccupation;
	}

	public String getUserBirth() {
		return userBirth;
	}

	public void setUserBirth(String userBirth) {
		this.userBirth = userBirth;
	}

	public String getUserInterest() {
		return userInterest;
	}

	public void setUserInterest(String userInterest) {
		this.userInterest = userInterest;
	}

	public int getUserIncomeTotal() {
		return userIncomeTotal;
	}

	public void setUserIncomeTotal(int userIncomeTotal) {
		this.userIncomeTotal = userIncomeTotal;
	}

	public int getUserIncomeShareTotal() {
		return userIncomeShareTotal;
	}

	public void setUserIncomeShareTotal(int userIncomeShareTotal) {
		this.userIncomeShareTotal = userIncomeShareTotal;
	}

	public int getUserIncomeFlipTotal() {
		return userIncomeFlipTotal;
	}

	public void setUserIncomeFlipTotal(int userIncomeFlipTotal) {
		this.userIncomeFlipTotal = userIncomeFlipTotal;
	}

	public int getUserIncomeOtherTotal() {
		return userIncomeOtherTotal;
	}

	public void setUserIncomeOtherTotal(int userIncomeOtherTotal) {
		this.userIncomeOtherTotal = userIncomeOtherTotal;
	}

	public int getUserIncomeUmbrellaTotal() {
		return userIncomeUmbrellaTotal;
	}

	public void setUserIncomeUmbrellaTotal(int userIncomeUmbrellaTotal) {
		this.userIncomeUmbrellaTotal = userIncomeUmbrellaTotal;
	}

	public int getUserIncomeDownloadTotal() {
		return userIncomeDownloadTotal;
	}

	public void setUserIncomeDownloadTotal(int userIncomeDownloadTotal) {
		this.userIncomeDownloadTotal = userIncomeDownloadTotal;
	}

	/**
	 * userIncomeGet, userIncomeCurrent and userIncomeTotal are plain assignments; moving an amount
	 * from current to received takes two setter calls, and this class does not check that they add
	 * up.
	 */
	public int getUserIncomeGet() {
		return userIncomeGet;
	}

	public void setUserIncomeGet(int userIncomeGet) {
		this.userIncomeGet = userIncomeGet;
	}

	public int getUserIncomeCurrent() {
		return userIncomeCurrent;
	}

	public void setUserIncomeCurrent(int userIncomeCurrent) {
		this.userIncomeCurrent = userIncomeCurrent;
	}

	public int getUserIncomeShare() {
		return userIncomeShare;
	}

	public void setUserIncomeShare(int userIncomeShare) {
		this.userIncomeShare = userIncomeShare;
	}

	public int getUserIncomeFlip() {
		return userIncomeFlip;
	}

	public void setUserIncomeFlip(int userIncomeFlip) {
		this.userIncomeFlip = userIncomeFlip;
	}

	public int getUserIncomeOther() {
		return userIncomeOther;
	}

	public void setUserIncomeOther(int userIncomeOther) {
		this.userIncomeOther = userIncomeOther;
	}

	public int getUserIncomeUmbrella() {
		return userIncomeUmbrella;
	}

	public void setUserIncomeUmbrella(int userIncomeUmbrella) {
		this.userIncomeUmbrella = userIncomeUmbrella;
	}

	public int getUserIncomeDownload() {
		return userIncomeDownload;
	}

	public void setUserIncomeDownload(int userIncomeDownload) {
		this.userIncomeDownload = userIncomeDownload;
	}

	
}
