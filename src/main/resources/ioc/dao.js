var ioc = {
    conf : {
        type : "org.nutz.ioc.impl.PropertiesProxy",
        factory : "io.v.nutz.web.commons.base.Globals#load",
        args : ["custom/"]
    },
    dataSource : {
        type : "org.nutz.dao.impl.SimpleDataSource",
        fields : {
            jdbcUrl : {java : "$conf.get('db.url')"},
            username : {java : "$conf.get('db.username')"},
            password : {java : "$conf.get('db.password', '')"}
        }
    },
    dao : {
        type : "org.nutz.dao.impl.NutDao",
        args : [{refer : "dataSource"}]
    },
    uploadFileContext : {
        type : "org.nutz.mvc.upload.UploadingContext",
        singleton : false,
        args : ["~/tmp/upload"],
        fields : {
            maxFileSize : 104857600
        }
    },
    fileUpload : {
        type : "org.nutz.mvc.upload.UploadAdaptor",
        singleton : false,
        args : [{refer : "uploadFileContext"}]
    }
};
