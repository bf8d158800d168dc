#!/usr/bin/env bash
# Stand-in for the xxl-job admin's trigger: asks the executor that the service starts to run the
# handler AiTask-jccb-updateAnswerQaRecord once, as the admin would.
#   bash stubs/xxl-job-trigger.sh '{"cids":"1,2"}'     (no argument: a blank parameter)
# Executor port and access token come from src/main/resources/xxl-job-executor.properties.
set -eu
props="$(dirname "$0")/../src/main/resources/xxl-job-executor.properties"
prop() { sed -n "s/^$1=//p" "$props"; }
param=$(printf '%s' "${1:-}" | sed 's/\\/\\\\/g; s/"/\\"/g')
now=$(date +%s)
curl -sS -X POST "http://localhost:$(prop xxl.job.executor.port)/run" \
  -H "XXL-JOB-ACCESS-TOKEN: $(prop xxl.job.accessToken)" -H 'Content-Type: application/json' \
  -d "{\"jobId\":1,\"executorHandler\":\"AiTask-jccb-updateAnswerQaRecord\",\"executorParams\":\"$param\",
       \"executorBlockStrategy\":\"SERIAL_EXECUTION\",\"executorTimeout\":0,\"logId\":$now,
       \"logDateTime\":${now}000,\"glueType\":\"BEAN\",\"broadcastIndex\":0,\"broadcastTotal\":1}"
echo
