/*
 * Classifies Terraform resource types and module sources into Service records (provider, name,
 * category, minor and container flags, icon slug). `of` splits a type at its first underscore and
 * uses the prefix to pick an ordered rule table. It returns the first rule whose anchored regex
 * fully matches the rest of the type, or falls back to a name built from the type. `ofModule`
 * takes a provider from the last path segment of a module source. For AWS or unknown providers it
 * may turn a known word in the source into an AWS type and classify that through `of`. The tables
 * are private vals that are only read after initialisation, so calls share no changing state.
 */
package com.altatix.diagram.infra

/**
 * The Terraform catalog: resource types mapped onto categories and icon slugs, one table per
 * provider. Per provider, the first matching entry wins; a type no entry matches keeps its
 * provider and gets a name prettified from the type, under the category "other".
 */
object CloudCatalog {

    /**
     * One catalog rule; it stays private, and `of` copies its fields into a Service. The helpers
     * wrap each pattern as ^(?:pattern)$. The non-capturing group keeps every alternative under
     * both anchors. Without it, "lb|alb" would become "^lb|alb$", which `matches` would still
     * reject for partial hits but which would read differently. `minor` marks supporting
     * resources, and `container` is set only by `net`, so only network boundary rows are
     * containers. A null `icon` means the row adds nothing to ICONS.
     */
    private class Entry(
        val pattern: Regex,
        val name: String,
        val category: String,
        val minor: Boolean,
        val container: Boolean,
        val icon: String?,
    )

    /**
     * Keeps the rows in the order written. That order matters because `of` takes the first match,
     * so a broad minor pattern must come after any narrower service row it would also match. For
     * example, google "storage_bucket" precedes "storage_.*".
     */
    private fun table(vararg rows: Entry): List<Entry> = rows.toList()

    /** A service entry; [pattern] is matched against the part of the type after the prefix. */
    private fun s(pattern: String, name: String, category: String, icon: String? = null) =
        Entry(Regex("^(?:$pattern)$"), name, category, false, false, icon)

    /** Supporting config/child resource of a service. */
    private fun minor(pattern: String, name: String, category: String, icon: String? = null) =
        Entry(Regex("^(?:$pattern)$"), name, category, true, false, icon)

    /** A network boundary group (VPC, subnet), marked as a container. */
    private fun net(pattern: String, name: String, icon: String? = null) =
        Entry(Regex("^(?:$pattern)$"), name, "network", false, true, icon)

    // --- AWS ------------------------------------------------------------------------------
    private val AWS = table(
        net("vpc", "VPC", "awsvpc"),
        net("subnet", "Subnet"),

        // Networking
        minor("security_group_rule|vpc_security_group_(?:ingress|egress)_rule|network_acl.*|route(?:_table.*)?|main_route_table_association|vpc_endpoint_.*|default_.*", "Network rule", "network"),
        s("security_group", "Security group", "network"),
        s("nat_gateway", "NAT gateway", "network"),
        s("internet_gateway|egress_only_internet_gateway", "Internet gateway", "network"),
        s("eip", "Elastic IP", "network"),
        s("vpc_endpoint", "VPC endpoint", "network", icon = "awsprivatelink"),
        s("vpc_peering_connection.*|ec2_transit_gateway.*", "Transit", "network", icon = "awstransitgateway"),
        s("lb|alb|elb", "Load balancer", "network", icon = "awselb"),
        minor("lb_listener.*|alb_listener.*|lb_target_group_attachment|lb_listener_rule", "Listener", "network", icon = "awselb"),
        s("lb_target_group|alb_target_group", "Target group", "network", icon = "awselb"),
        s("route53_zone", "Route 53 zone", "network", icon = "awsroute53"),
        minor("route53_record", "DNS record", "network", icon = "awsroute53"),
        s("cloudfront_distribution", "CloudFront", "edge", icon = "awscloudfront"),

        // Edge + security
        s("wafv2_web_acl|waf_.*", "WAF", "security", icon = "awswaf"),
        s("acm_certificate", "Certificate", "security", icon = "awsacm"),
        minor("acm_certificate_validation", "Certificate validation", "security", icon = "awsacm"),
        s("api_gateway_rest_api|apigatewayv2_api", "API Gateway", "integration", icon = "awsapigateway"),
        minor("api_gateway_(?!rest_api\$).*|apigatewayv2_(?!api\$).*", "API Gateway route", "integration", icon = "awsapigateway"),

        // Compute
        s("lambda_function", "Lambda", "compute", icon = "awslambda"),
        minor("lambda_permission|lambda_alias|lambda_event_source_mapping|lambda_layer_version|lambda_function_url", "Lambda config", "compute", icon = "awslambda"),
        s("instance|launch_template|autoscaling_group", "EC2", "compute", icon = "awsec2"),
        minor("autoscaling_.*|key_pair|ami.*", "EC2 config", "compute", icon = "awsec2"),
        s("ecs_cluster", "ECS cluster", "container", icon = "awsecs"),
        s("ecs_service", "ECS service", "container", icon = "awsecs"),
        s("ecs_task_definition", "ECS task", "container", icon = "awsecs"),
        s("eks_cluster", "EKS", "container", icon = "awseks"),
        s("eks_node_group|eks_fargate_profile", "EKS nodes", "container", icon = "awseks"),
        minor("eks_addon|eks_access_.*|eks_pod_identity_association", "EKS config", "container", icon = "awseks"),
        s("ecr_repository", "ECR", "container", icon = "awsecr"),
        minor("ecr_lifecycle_policy|ecr_repository_policy", "ECR policy", "container", icon = "awsecr"),
        s("apprunner_service", "App Runner", "compute", icon = "awsapprunner"),
        s("batch_.*", "Batch", "compute", icon = "awsbatch"),

        // Storage
        s("s3_bucket", "S3", "storage", icon = "awss3"),
        minor("s3_bucket_.*|s3_object", "S3 config", "storage", icon = "awss3"),
        s("efs_file_system", "EFS", "storage", icon = "awsefs"),
        minor("efs_.*", "EFS config", "storage", icon = "awsefs"),

        // Data
        s("dynamodb_table", "DynamoDB", "database", icon = "awsdynamodb"),
        minor("dynamodb_.*", "DynamoDB config", "database", icon = "awsdynamodb"),
        s("db_instance|rds_cluster|rds_cluster_instance", "RDS", "database", icon = "awsrds"),
        minor("db_subnet_group|db_parameter_group|rds_cluster_parameter_group|db_option_group", "RDS config", "database", icon = "awsrds"),
        s("elasticache_.*cluster|elasticache_replication_group|elasticache_serverless_cache", "ElastiCache", "database", icon = "awselasticache"),
        minor("elasticache_.*", "ElastiCache config", "database", icon = "awselasticache"),
        s("opensearch_domain|elasticsearch_domain", "OpenSearch", "analytics", icon = "awsopensearch"),
        s("redshift_cluster", "Redshift", "analytics", icon = "awsredshift"),
        s("docdb_cluster", "DocumentDB", "database", icon = "awsdocumentdb"),

        // Messaging
        s("sqs_queue", "SQS", "integration", icon = "awssqs"),
        minor("sqs_.*", "SQS config", "integration", icon = "awssqs"),
        s("sns_topic", "SNS", "integration", icon = "awssns"),
        minor("sns_.*", "SNS config", "integration", icon = "awssns"),
        s("msk_cluster|msk_serverless_cluster", "MSK", "integration", icon = "awsmsk"),
        minor("msk_.*", "MSK config", "integration", icon = "awsmsk"),
        s("kinesis_stream", "Kinesis", "analytics", icon = "awskinesis"),
        s("kinesis_firehose_delivery_stream", "Firehose", "analytics", icon = "awsfirehose"),

        // Events / workflow / MQ
        s("cloudwatch_event_rule|scheduler_schedule", "EventBridge", "integration", icon = "awseventbridge"),
        minor("cloudwatch_event_target", "EventBridge target", "integration", icon = "awseventbridge"),
        s("sfn_state_machine", "Step Functions", "integration", icon = "awsstepfunctions"),
        s("mq_broker", "Amazon MQ", "integration", icon = "awsmq"),

        // Monitoring, IoT, analytics, security
        s("cloudwatch_log_group", "CloudWatch Logs", "monitoring", icon = "awscloudwatch"),
        s("cloudwatch_metric_alarm|cloudwatch_dashboard", "CloudWatch", "monitoring", icon = "awscloudwatch"),
        minor("cloudwatch_.*", "CloudWatch config", "monitoring", icon = "awscloudwatch"),
        s("iot_topic_rule", "IoT rule", "iot", icon = "awsiotcore"),
        s("iot_thing.*|iot_policy|iot_certificate", "IoT Core", "iot", icon = "awsiotcore"),
        minor("iot_.*", "IoT config", "iot", icon = "awsiotcore"),
        s("glue_.*", "Glue", "analytics", icon = "awsglue"),
        s("athena_.*", "Athena", "analytics", icon = "awsathena"),
        s("cognito_user_pool", "Cognito", "security", icon = "awscognito"),
        minor("cognito_.*", "Cognito config", "security", icon = "awscognito"),
        s("kms_key", "KMS", "security", icon = "awskms"),
        minor("kms_alias", "KMS alias", "security", icon = "awskms"),
        s("secretsmanager_secret", "Secrets Manager", "security", icon = "awssecretsmanager"),
        minor("secretsmanager_.*", "Secret version", "security", icon = "awssecretsmanager"),
        s("ssm_parameter", "Parameter Store", "security", icon = "awssystemsmanager"),
        s("iam_role", "IAM role", "security", icon = "awsiam"),
        s("iam_user|iam_group", "IAM", "security", icon = "awsiam"),
        minor("iam_.*", "IAM policy", "security", icon = "awsiam"),
    )

    // --- Google Cloud ---------------------------------------------------------------------
    private val GOOGLE = table(
        net("compute_network", "VPC network", "gcpvpc"),
        net("compute_subnetwork", "Subnet", "gcpvpc"),

        // Networking
        minor("compute_firewall|compute_route|compute_router.*|compute_global_address|service_networking_connection", "Network rule", "network", icon = "gcpfirewall"),

        // Compute + serverless
        s("compute_instance|compute_instance_template|compute_instance_group_manager", "Compute Engine", "compute", icon = "gcpcomputeengine"),
        s("cloud_run_service|cloud_run_v2_service|cloud_run_v2_job", "Cloud Run", "compute", icon = "gcpcloudrun"),
        minor("cloud_run_.*iam.*", "Cloud Run access", "security", icon = "gcpiam"),
        s("cloudfunctions2?_function", "Cloud Functions", "compute", icon = "gcpcloudfunctions"),
        s("app_engine_.*", "App Engine", "compute", icon = "gcpappengine"),

        // Containers
        s("container_cluster", "GKE", "container", icon = "gcpgke"),
        s("container_node_pool", "GKE nodes", "container", icon = "gcpgke"),
        s("artifact_registry_repository", "Artifact Registry", "container", icon = "gcpartifactregistry"),

        // Storage
        s("storage_bucket", "Cloud Storage", "storage", icon = "gcpcloudstorage"),
        minor("storage_.*", "Storage config", "storage", icon = "gcpcloudstorage"),
        s("filestore_instance", "Filestore", "storage", icon = "gcpfilestore"),

        // Data
        s("sql_database_instance", "Cloud SQL", "database", icon = "gcpcloudsql"),
        minor("sql_.*", "Cloud SQL config", "database", icon = "gcpcloudsql"),
        s("spanner_instance|spanner_database", "Spanner", "database", icon = "gcpspanner"),
        s("firestore_database|firestore_.*", "Firestore", "database", icon = "gcpfirestore"),
        s("bigtable_instance|bigtable_table", "Bigtable", "database", icon = "gcpbigtable"),
        s("redis_instance|memcache_instance", "Memorystore", "database", icon = "gcpmemorystore"),
        s("bigquery_dataset|bigquery_table", "BigQuery", "analytics", icon = "gcpbigquery"),
        minor("bigquery_.*", "BigQuery config", "analytics", icon = "gcpbigquery"),
        s("dataflow_.*", "Dataflow", "analytics", icon = "gcpdataflow"),
        s("dataproc_.*", "Dataproc", "analytics", icon = "gcpdataproc"),

        // Messaging + workflow
        s("pubsub_topic", "Pub/Sub topic", "integration", icon = "gcppubsub"),
        s("pubsub_subscription", "Pub/Sub subscription", "integration", icon = "gcppubsub"),
        minor("pubsub_.*", "Pub/Sub config", "integration", icon = "gcppubsub"),
        s("cloud_scheduler_job", "Cloud Scheduler", "integration", icon = "gcpcloudscheduler"),
        s("cloud_tasks_queue", "Cloud Tasks", "integration", icon = "gcpcloudtasks"),
        s("workflows_workflow", "Workflows", "integration", icon = "gcpworkflows"),

        // Networking, security, monitoring
        s("compute_global_forwarding_rule|compute_forwarding_rule|compute_url_map|compute_backend_service|compute_target_https?_proxy", "Load balancing", "network", icon = "gcploadbalancing"),
        s("dns_managed_zone", "Cloud DNS", "network", icon = "gcpclouddns"),
        minor("dns_record_set", "DNS record", "network", icon = "gcpclouddns"),
        s("kms_crypto_key|kms_key_ring", "Cloud KMS", "security", icon = "gcpkms"),
        s("secret_manager_secret", "Secret Manager", "security", icon = "gcpsecretmanager"),
        minor("secret_manager_.*", "Secret version", "security", icon = "gcpsecretmanager"),
        s("service_account", "Service account", "security", icon = "gcpiam"),
        minor(".*_iam_.*|project_service|project_iam.*", "IAM binding", "security", icon = "gcpiam"),
        s("monitoring_.*|logging_.*", "Cloud Monitoring", "monitoring", icon = "gcpmonitoring"),
    )

    // --- Azure ----------------------------------------------------------------------------
    private val AZURE = table(
        net("virtual_network", "VNet", "azurevnet"),
        net("subnet", "Subnet", "azuresubnet"),

        // Networking
        minor("network_security_rule|subnet_.*association|route_table|route|network_interface.*", "Network rule", "network", icon = "azureroutetable"),
        s("network_security_group", "Network security group", "network", icon = "azurensg"),
        s("public_ip", "Public IP", "network", icon = "azurepublicip"),
        s("nat_gateway", "NAT gateway", "network", icon = "azurenat"),
        s("lb|application_gateway", "Load balancer", "network", icon = "azureloadbalancer"),
        s("frontdoor.*|cdn_frontdoor_profile", "Front Door", "edge", icon = "azurefrontdoor"),
        s("dns_zone|private_dns_zone", "DNS zone", "network", icon = "azuredns"),

        // Foundation
        s("resource_group", "Resource group", "other", icon = "azureresourcegroup"),

        // Compute + containers
        s("linux_virtual_machine|windows_virtual_machine|virtual_machine|.*virtual_machine_scale_set", "Virtual machine", "compute", icon = "azurevm"),
        s("linux_function_app|windows_function_app|function_app", "Functions", "compute", icon = "azurefunctions"),
        s("linux_web_app|windows_web_app|app_service|static_web_app", "App Service", "compute", icon = "azureappservice"),
        s("service_plan|app_service_plan", "App Service plan", "compute", icon = "azureappserviceplan"),
        s("container_app", "Container Apps", "container", icon = "azurecontainerapps"),
        s("container_app_environment", "Container Apps env", "container", icon = "azurecontainerappsenv"),
        s("container_group", "Container Instances", "container", icon = "azurecontainerinstances"),
        s("kubernetes_cluster", "AKS", "container", icon = "azureaks"),
        s("kubernetes_cluster_node_pool", "AKS nodes", "container", icon = "azureaks"),
        s("container_registry", "Container Registry", "container", icon = "azurecontainerregistry"),

        // Storage + data
        s("storage_account", "Storage account", "storage", icon = "azurestorage"),
        minor("storage_.*", "Storage config", "storage", icon = "azurestorage"),
        s("cosmosdb_account", "Cosmos DB", "database", icon = "azurecosmosdb"),
        minor("cosmosdb_.*", "Cosmos DB config", "database", icon = "azurecosmosdb"),
        s("mssql_server|mssql_database|sql_server|sql_database", "SQL Database", "database", icon = "azuresql"),
        s("postgresql_.*server|postgresql_flexible_server", "PostgreSQL", "database", icon = "azurepostgresql"),
        s("mysql_.*server", "MySQL", "database", icon = "azuremysql"),
        s("redis_cache", "Cache for Redis", "database", icon = "azureredis"),
        minor("(?:mssql|postgresql|mysql)_.*", "Database config", "database", icon = "azuresql"),

        // Messaging + workflow
        s("servicebus_namespace", "Service Bus", "integration", icon = "azureservicebus"),
        s("servicebus_queue|servicebus_topic", "Service Bus queue", "integration", icon = "azureservicebus"),
        minor("servicebus_.*", "Service Bus config", "integration", icon = "azureservicebus"),
        s("eventhub_namespace|eventhub", "Event Hubs", "integration", icon = "azureeventhubs"),
        s("eventgrid_.*", "Event Grid", "integration", icon = "azureeventgrid"),
        s("logic_app_.*", "Logic Apps", "integration", icon = "azurelogicapps"),
        s("api_management", "API Management", "integration", icon = "azureapimanagement"),
        minor("api_management_.*", "API Management config", "integration", icon = "azureapimanagement"),

        // Security + monitoring
        s("key_vault", "Key Vault", "security", icon = "azurekeyvault"),
        minor("key_vault_.*", "Key Vault entry", "security", icon = "azurekeyvault"),
        s("user_assigned_identity", "Managed identity", "security", icon = "azuremanagedidentity"),
        minor("role_assignment|role_definition", "Role assignment", "security", icon = "azureroles"),
        s("log_analytics_workspace|application_insights|monitor_.*", "Azure Monitor", "monitoring", icon = "azuremonitor"),
    )

    // --- Everything else: one provider namespace per entry. Not clouds — just resources.
    // Add a table here to catalog new infra; nothing else has to change.
    private val OTHERS: Map<String, List<Entry>> = mapOf(
        "kubernetes" to table(
            s("deployment(?:_v1)?|stateful_set(?:_v1)?|daemon_set(?:_v1)?|cron_job(?:_v1)?|job(?:_v1)?",
                "Workload", "container", icon = "kubernetes"),
            s("service(?:_v1)?", "K8s service", "network", icon = "kubernetes"),
            s("ingress(?:_v1)?", "Ingress", "network", icon = "kubernetes"),
            s("namespace(?:_v1)?", "Namespace", "container", icon = "kubernetes"),
            minor(
                "config_map(?:_v1)?|secret(?:_v1)?|service_account(?:_v1)?|.*role.*|" +
                    "manifest|horizontal_pod_autoscaler.*|pod_disruption_budget.*|" +
                    "limit_range.*|resource_quota.*|network_policy.*",
                "K8s config", "container", icon = "kubernetes",
            ),
        ),
        "helm" to table(s("release", "Helm release", "container", icon = "helm")),
        "datadog" to table(
            s("monitor|synthetics_test|slo.*|service_level_objective", "Datadog monitor", "monitoring", icon = "datadog"),
            s("dashboard.*", "Datadog dashboard", "monitoring", icon = "datadog"),
            minor(".*", "Datadog config", "monitoring", icon = "datadog"),
        ),
        // Utility providers: everything they create is minor.
        "random" to table(minor(".*", "Random value", "other")),
        "null" to table(minor(".*", "Null resource", "other")),
        "time" to table(minor(".*", "Time", "other")),
        "tls" to table(minor(".*", "TLS", "security")),
        "local" to table(minor(".*", "Local file", "other")),
        "archive" to table(minor(".*", "Archive", "other")),
    )

    /**
     * Classify a resource type.
     *   - aws_* / google_* / azurerm_* → their tables; anything else → [OTHERS] by provider namespace.
     *   - no matching entry → the provider is kept, the name is prettified from the type, the
     *     category is "other" and there is no icon — so every resource shows up, even ones we don't know.
     * [data] marks a non-container result as minor.
     */
    fun of(type: String, data: Boolean = false): Service {
        // Splits at the first underscore only, so "aws_s3_bucket" gives prefix "aws" and rest
        // "s3_bucket", and "kubernetes_deployment_v1" gives "kubernetes" and "deployment_v1". A
        // type with no underscore, such as "foo", is its own prefix.
        val prefix = type.substringBefore('_')
        // The empty-string default makes the rest "" when there is no underscore; substringAfter
        // would otherwise return the whole type. No table row matches "", so such a type always
        // takes the fallback below.
        val short = type.substringAfter('_', "")
        // Only these three prefixes differ from their provider namespace lookup. Every other
        // prefix, including "null", "time" and "local", is looked up in OTHERS as is. A prefix
        // with no table gets an empty list, so its resources all go to the fallback branch.
        val table = when (prefix) {
            "aws" -> AWS
            "google" -> GOOGLE
            "azurerm" -> AZURE
            else -> OTHERS[prefix] ?: emptyList()
        }
        // The first row that fully matches decides the result, which is why rows are ordered
        // narrow before broad. For AWS, "security_group_rule" hits the earlier "Network rule"
        // minor row. "security_group" misses that row, because the rule pattern needs the "_rule"
        // suffix, and so reaches the "Security group" service row. Likewise "vpc_endpoint" skips
        // "vpc_endpoint_.*" and becomes "VPC endpoint".
        val entry = table.firstOrNull { it.pattern.matches(short) }
        // The provider recorded is the raw prefix, e.g. "azurerm" rather than "azure", and
        // "kubernetes" for OTHERS tables. This holds whether or not a row matched. Another example
        // of ordering: google "cloud_run_service_iam_member" stops at "Cloud Run access" (category
        // security). It never reaches the later generic ".*_iam_.*" "IAM binding" row.
        val base = if (entry != null) {
            // All six fields come straight from the row, so two types matched by the same row
            // produce equal records. For example, "aws_lb" and "aws_alb" both give "Load balancer"
            // in network with icon "awselb".
            Service(prefix, entry.name, entry.category, entry.minor, entry.container, entry.icon)
        } else {
            // "lb_listener_rule" → "Lb Listener Rule"; a type without a suffix keeps its own name.
            val name = short.split('_').joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }
                .ifBlank { type }
            // The fallback uses the three-argument Service constructor, so minor, container and
            // icon come from Service's own defaults. Worked example: "aws_foo_bar" gives name "Foo
            // Bar", provider "aws", category "other". "foo" has an empty rest, so the blank joined
            // name falls back to "foo". Only the first letter of each piece is upper-cased; the
            // rest is kept as written.
            Service(prefix, name, "other")
        }
        // Applied after the table or fallback result, so it also covers unknown types. A data
        // source for "aws_s3_bucket" comes back minor. A data source for "aws_vpc" stays
        // non-minor, because its `net` row makes it a container. With data false the base record
        // is returned unchanged.
        return if (data && !base.container) base.copy(minor = true) else base
    }

    /**
     * The icon slug given to every module placeholder from `ofModule`. It is added to ICONS on top
     * of the table slugs. ICONS is a getter, so it flattens all tables again on each access, drops
     * null icons and lets the Set remove repeated slugs such as "awselb".
     */
    const val MODULE_ICON = "terraform"

    /** Every icon slug the catalog uses, plus [MODULE_ICON]. */
    val ICONS: Set<String>
        get() = (listOf(AWS, GOOGLE, AZURE) + OTHERS.values)
            .flatten().mapNotNull { it.icon }.toSet() + MODULE_ICON

    /**
     * Words in a module source mapped to the AWS resource type the module most likely builds.
     * Checked in order, only for AWS modules and modules whose registry provider is unknown.
     */
    private val MODULE_WORDS = linkedMapOf(
        "vpc" to "vpc",
        "rds" to "db_instance",
        "aurora" to "rds_cluster",
        "postgres" to "db_instance",
        "mysql" to "db_instance",
        "redis" to "elasticache_replication_group",
        "elasticache" to "elasticache_replication_group",
        "eks" to "eks_cluster",
        "ecs" to "ecs_service",
        "lambda" to "lambda_function",
        "s3" to "s3_bucket",
        "sqs" to "sqs_queue",
        "sns" to "sns_topic",
        "msk" to "msk_cluster",
        "kafka" to "msk_cluster",
        "dynamodb" to "dynamodb_table",
        "alb" to "lb",
        "cloudfront" to "cloudfront_distribution",
        "apigateway" to "apigatewayv2_api",
        "api_gateway" to "apigatewayv2_api",
        "iam" to "iam_role",
        "kms" to "kms_key",
        "ecr" to "ecr_repository",
        "opensearch" to "opensearch_domain",
    )

    /** Placeholder service for a module, named after the provider its registry source targets. */
    fun ofModule(source: String): Service {
        // Drops any query part, e.g. "?ref=...", before the provider is read from the path. The
        // word search below still scans the full source, query included.
        val path = source.substringBefore("?")
        // trimEnd lets "ns/name/aws/" yield "aws". A source with no '/' is used whole as the
        // segment. A local path such as "./modules/network" yields "network", which maps to no
        // provider.
        val lastSegment = path.trimEnd('/').substringAfterLast('/').lowercase()
        // Only exact segment names count: "aws"; "google", "google-beta" or "gcp"; "azurerm" or
        // "azure". Any other segment, including a subdirectory name after "//", leaves the
        // provider empty.
        val registryProvider = when (lastSegment) {
            "aws" -> "aws"
            "google", "google-beta", "gcp" -> "google"
            "azurerm", "azure" -> "azurerm"
            else -> ""
        }
        // Google and Azure modules skip the word lookup, because MODULE_WORDS only names AWS
        // types. An empty provider is treated as AWS-like here, so a local "./modules/vpc" can
        // still become an AWS VPC.
        if (registryProvider == "aws" || registryProvider == "") {
            // AWS-side module (or no known provider): let a known vocabulary word name the workload
            // so the icon/category reads sanely. Match on word boundaries so "vpc" doesn't hit
            // inside an unrelated name.
            val words = source.lowercase().replace('-', '_')
            // MODULE_WORDS is a linkedMapOf, so words are tried in insertion order and the first
            // hit wins. Hyphens become underscores first, so the boundary class [/_.] also splits
            // hyphenated names. Example: "terraform-aws-modules/rds-aurora/aws" becomes
            // ".../rds_aurora/aws". "/rds_" matches before "aurora" is tried, so the result is
            // of("aws_db_instance"), which is "RDS". Words go into the regex unescaped, so they
            // must stay free of regex metacharacters.
            MODULE_WORDS.entries.firstOrNull { (word, _) ->
                Regex("(^|[/_.])$word([/_.]|\$)").containsMatchIn(words)
            }?.let { return of("aws_${it.value}") }
            // No workload word → don't guess the provider. If the source named a cloud, use
            // that; otherwise a neutral "module".
            val provider = if (registryProvider.isNotBlank()) registryProvider else "module"
            // Reached only when no word matched. A named AWS registry source keeps provider "aws".
            // A source with no recognised provider gets the neutral provider "module". Either way
            // the record is a non-minor, non-container "Module" in category "other" with the
            // terraform icon.
            return Service(provider = provider, name = "Module",
                category = "other", minor = false, container = false, icon = MODULE_ICON)
        }
        // Only the "google" and "azurerm" providers reach this line. Their placeholder differs
        // from the one above only in its provider. For example,
        // "terraform-google-modules/vpc/google" gives provider "google" and name "Module", with no
        // VPC lookup.
        return Service(registryProvider, "Module", "other",
            minor = false, container = false, icon = MODULE_ICON)
    }
}
