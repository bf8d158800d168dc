CREATE TABLE IF NOT EXISTS qa_record (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cid BIGINT,
    business_id VARCHAR(64),
    type VARCHAR(8),
    question_content TEXT,
    answer_content TEXT,
    is_valid BOOLEAN DEFAULT TRUE,
    create_time DATETIME,
    update_time DATETIME
);
