-- 帖子：图片名以 JSON 数组存放
CREATE TABLE IF NOT EXISTS posts (
	post_id INT AUTO_INCREMENT PRIMARY KEY,
	username VARCHAR(64),
	time DATETIME,
	content TEXT,
	img_num INT,
	imgs TEXT
);

-- 回复
CREATE TABLE IF NOT EXISTS remarks (
	remark_id INT AUTO_INCREMENT PRIMARY KEY,
	post_id INT,
	username VARCHAR(64),
	time DATETIME,
	content TEXT
);
